/*
 * Checks the constant check in NativeCleverTapModuleSpec's getConstants as these tests expect it
 * to behave. When the keys of the map a subclass returns from getTypedExportedConstants are
 * exactly DECLARED, an equal map comes back. Otherwise an IllegalStateException names the extra or
 * the missing keys. Module subclasses the spec around a map passed to its constructor, so each
 * test builds the map it wants from declared() and then edits it. Only getConstants is called, and
 * every other override is empty.
 */
package com.clevertap.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric provides the Application that Module's constructor wraps in a
 * ReactApplicationContext.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCleverTapModuleSpecTest {
  /** The names the spec declares; CleverTap's module exports exactly these. */
  private static final String[] DECLARED = {
      "CleverTapCustomFunctionPresent",
      "CleverTapCustomTemplateClose",
      "CleverTapCustomTemplatePresent",
      "CleverTapDisplayUnitsLoaded",
      "CleverTapFeatureFlagsDidUpdate",
      "CleverTapInAppNotificationButtonTapped",
      "CleverTapInAppNotificationDismissed",
      "CleverTapInAppNotificationShowed",
      "CleverTapInboxDidInitialize",
      "CleverTapInboxMessageButtonTapped",
      "CleverTapInboxMessageTapped",
      "CleverTapInboxMessagesDidUpdate",
      "CleverTapOnFileValueChanged",
      "CleverTapOnOneTimeVariablesChanged",
      "CleverTapOnValueChanged",
      "CleverTapOnVariablesChanged",
      "CleverTapOnVariablesChangedAndNoDownloadsPending",
      "CleverTapOnceVariablesChangedAndNoDownloadsPending",
      "CleverTapProductConfigDidActivate",
      "CleverTapProductConfigDidFetch",
      "CleverTapProductConfigDidInitialize",
      "CleverTapProfileDidInitialize",
      "CleverTapProfileSync",
      "CleverTapPushNotificationClicked",
      "CleverTapPushPermissionResponseReceived",
      "FCM",
  };

  /**
   * Map.equals compares entries, so the order of the keys plays no part.
   */
  @Test
  public void constantsMatchingTheDeclaredNamesPass() {
    Map<String, Object> constants = declared();
    assertEquals(constants, new Module(constants).getConstants());
  }

  @Test
  public void anExtraOrAMissingConstantThrows() {
    // Each half starts from its own fresh map, so the added key and the removed key never meet in
    // one map. That way each message names exactly one key.
    Map<String, Object> extra = declared();
    extra.put("CleverTapUndeclared", "x");
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> new Module(extra).getConstants());
    // One undeclared key yields the message with "Flow doesn't declare". The missing case below
    // yields the other message, so the two kinds of mismatch are told apart.
    assertEquals("Native Module Flow doesn't declare constants: [CleverTapUndeclared]", e.getMessage());

    Map<String, Object> missing = declared();
    // Removing a single declared name is enough to fail; FCM is simply the last entry in DECLARED.
    missing.remove("FCM");
    e = assertThrows(IllegalStateException.class, () -> new Module(missing).getConstants());
    assertEquals("Native Module doesn't fill in constants: [FCM]", e.getMessage());
  }

  /**
   * Returns a new HashMap on every call, mapping each declared name to itself. Only the keys
   * matter to the check, since the extra key's value "x" differs in kind and the message still
   * lists just the key.
   */
  private static Map<String, Object> declared() {
    Map<String, Object> constants = new HashMap<>();
    for (String name : DECLARED) constants.put(name, name);
    return constants;
  }

  /** Plays CleverTap's React Native module, which subclasses the spec. */
  private static final class Module extends NativeCleverTapModuleSpec {
    /**
     * Held by reference, so the map getTypedExportedConstants returns is the very map the test
     * built.
     */
    private final Map<String, Object> constants;

    Module(Map<String, Object> constants) {
      // The spec's constructor needs a ReactApplicationContext; one built on the Robolectric
      // application is enough, because nothing here uses it further.
      super(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
      this.constants = constants;
    }

    @Override
    protected Map<String, Object> getTypedExportedConstants() {
      // Returns the stored map itself. Whatever the test put in or took out is exactly what
      // getConstants checks.
      return constants;
    }

    @Override public void fetchVariables(Callback successCallback) {}
    @Override public void setLibrary(String library, double sdkVersion) {}
    @Override public void defineFileVariable(String name) {}
    @Override public void activate() {}
    @Override public void setDebugLevel(double level) {}
    @Override public void syncVariables() {}
    @Override public void fetchAndActivate() {}
    @Override public void profileAddMultiValue(String key, String value) {}
    @Override public void profileSetMultiValues(ReadableArray values, String key) {}
    @Override public void getLastFetchTimeStampInMillis(Callback successCallback) {}
    @Override public void syncVariablesinProd(boolean isProduction) {}
    @Override public void suspendInAppNotifications() {}
    @Override public void createNotification(ReadableMap extras) {}
    @Override public void promptForPushPermission(boolean showFallbackSettings) {}
    @Override public void discardInAppNotifications() {}
    @Override public void fetchWithMinimumFetchIntervalInSeconds(double minimumIntervalInSeconds) {}
    @Override public void pushInstallReferrer(String source, String medium, String campaign) {}
    @Override public void promptPushPrimer(ReadableMap json) {}
    @Override public void fetchInApps(Callback successCallback) {}
    @Override public void setPushTokenAsStringWithRegion(String token, String pushType, String region) {}
    @Override public void syncCustomTemplatesInProd(boolean isProduction) {}
    @Override public void onValueChanged(String name) {}
    @Override public void enableDeviceNetworkInfoReporting(boolean enabled) {}
    @Override public void setFCMPushTokenAsString(String token) {}
    @Override public void disablePersonalization() {}
    @Override public void setDefaultsMap(ReadableMap defaults) {}
    /**
     * Promise-taking methods never settle their promise, which these tests never await.
     */
    @Override public void customTemplateRunAction(String templateName, String actionArgs, Promise promise) {}
    @Override public void eventGetLastTime(String eventName, Callback successCallback) {}
    @Override public void getUserEventLogCount(String eventName, Callback successCallback) {}
    @Override public void getFeatureFlag(String name, boolean defVal, Callback successCallback) {}
    @Override public void sessionGetUTMDetails(Callback successCallback) {}
    @Override public void initializeInbox() {}
    @Override public void getVariable(String name, Callback successCallback) {}
    @Override public void showInbox(ReadableMap messageCfg) {}
    @Override public void setOffline(boolean isOffline) {}
    @Override public void setInstanceWithAccountId(String accountId) {}
    @Override public void reset() {}
    @Override public void getInitialUrl(Callback successCallback) {}
    @Override public void sessionGetTotalVisits(Callback successCallback) {}
    @Override public void sessionGetTimeElapsed(Callback successCallback) {}
    @Override public void setMinimumFetchIntervalInSeconds(double value) {}
    @Override public void onFileValueChanged(String name) {}
    @Override public void profileGetCleverTapAttributionIdentifier(Callback successCallback) {}
    @Override public void enablePersonalization() {}
    @Override public void getUnreadInboxMessages(Callback successCallback) {}
    @Override public void syncCustomTemplates() {}
    @Override public void onVariablesChanged() {}
    @Override public void customTemplateContextToString(String templateName, Promise promise) {}
    @Override public void onVariablesChangedAndNoDownloadsPending() {}
    @Override public void eventGetDetail(String eventName, Callback successCallback) {}
    @Override public void eventGetFirstTime(String eventName, Callback successCallback) {}
    @Override public void getString(String key, Callback successCallback) {}
    /**
     * The boxed Boolean parameter can arrive as null, unlike the primitive first parameter.
     */
    @Override public void setOptOut(boolean value, Boolean noError) {}
    @Override public void profileRemoveValueForKey(String key) {}
    /**
     * The Double amount is boxed and so may be null, unlike the double parameters elsewhere.
     */
    @Override public void profileIncrementValueForKey(Double value, String key) {}
    @Override public void getUserLastVisitTs(Callback successCallback) {}
    @Override public void getInboxMessageForId(String messageId, Callback successCallback) {}
    @Override public void setLocale(String locale) {}
    @Override public void getAllDisplayUnits(Callback successCallback) {}
    @Override public void getBoolean(String key, Callback successCallback) {}
    @Override public void defineVariables(ReadableMap variables) {}
    @Override public void getUserAppLaunchCount(Callback successCallback) {}
    @Override public void setLocation(double latitude, double longitude) {}
    @Override public void onOneTimeVariablesChanged() {}
    @Override public void getCleverTapID(Callback successCallback) {}
    @Override public void markReadInboxMessagesForIDs(ReadableArray messageIds) {}
    @Override public void createNotificationChannelGroup(String groupId, String groupName) {}
    @Override public void getAllInboxMessages(Callback successCallback) {}
    @Override public void registerForPush() {}
    @Override public void resumeInAppNotifications() {}
    @Override public void addListener(String eventType) {}
    @Override public void getUserEventLogHistory(Callback successCallback) {}
    @Override public void eventGetOccurrences(String eventName, Callback successCallback) {}
    @Override public void onceVariablesChangedAndNoDownloadsPending() {}
    @Override public void deleteNotificationChannelGroup(String groupId) {}
    @Override public void profileDecrementValueForKey(Double value, String key) {}
    @Override public void deleteInboxMessagesForIDs(ReadableArray messageIds) {}
    /**
     * importance is a double, the type JavaScript numbers take on the native side, like level,
     * value and count in the other overrides.
     */
    @Override public void createNotificationChannelWithGroupId(String channelId, String channelName, String channelDescription, double importance, String groupId, boolean showBadge) {}
    @Override public void getDouble(String key, Callback successCallback) {}
    /**
     * removeListeners takes its count as a double for the same reason; addListener above takes
     * only the event type.
     */
    @Override public void removeListeners(double count) {}
    @Override public void customTemplateSetPresented(String templateName, Promise promise) {}
    @Override public void sessionGetScreenCount(Callback successCallback) {}
    @Override public void profileGetCleverTapID(Callback successCallback) {}
    @Override public void getUserEventLog(String eventName, Callback successCallback) {}
    @Override public void createNotificationChannel(String channelId, String channelName, String channelDescription, double importance, boolean showBadge) {}
    @Override public void getDisplayUnitForId(String id, Callback successCallback) {}
    @Override public void customTemplateGetStringArg(String templateName, String argName, Promise promise) {}
    @Override public void customTemplateSetDismissed(String templateName, Promise promise) {}
    @Override public void markReadInboxMessageForId(String messageId) {}
    @Override public void profileGetProperty(String propertyName, Callback successCallback) {}
    @Override public void deleteInboxMessageForId(String messageId) {}
    @Override public void deleteNotificationChannel(String channelId) {}
    @Override public void pushDisplayUnitViewedEventForID(String unitId) {}
    @Override public void getInboxMessageUnreadCount(Callback successCallback) {}
    @Override public void createNotificationChannelWithSound(String channelId, String channelName, String channelDesc, double importance, boolean showBadge, String sound) {}
    @Override public void profileSet(ReadableMap profile) {}
    @Override public void profileRemoveMultiValue(String value, String key) {}
    @Override public void getInboxMessageCount(Callback successCallback) {}
    @Override public void fetch() {}
    @Override public void recordEvent(String name, ReadableMap extras) {}
    @Override public void getVariables(Callback successCallback) {}
    @Override public void profileRemoveMultiValues(ReadableArray values, String key) {}
    @Override public void customTemplateGetNumberArg(String templateName, String argName, Promise promise) {}
    @Override public void profileAddMultiValues(ReadableArray values, String key) {}
    @Override public void onEventListenerAdded(String eventName) {}
    @Override public void sessionGetPreviousVisitTime(Callback successCallback) {}
    @Override public void recordScreenView(String screenName) {}
    @Override public void customTemplateGetBooleanArg(String templateName, String argName, Promise promise) {}
    @Override public void isPushPermissionGranted(Callback successCallback) {}
    @Override public void createNotificationChannelWithGroupIdAndSound(String channelID, String channelName, String channelDesc, double importance, String groupID, boolean showBadge, String sound) {}
    @Override public void customTemplateGetFileArg(String templateName, String argName, Promise promise) {}
    @Override public void dismissInbox() {}
    @Override public void onUserLogin(ReadableMap profile) {}
    @Override public void clearInAppResources(boolean expiredOnly) {}
    @Override public void customTemplateGetObjectArg(String templateName, String argName, Promise promise) {}
    @Override public void pushDisplayUnitClickedEventForID(String unitId) {}
    @Override public void pushInboxNotificationViewedEventForId(String messageId) {}
    @Override public void pushInboxNotificationClickedEventForId(String messageId) {}
    @Override public void getEventHistory(Callback successCallback) {}
    @Override public void pushRegistrationToken(String token, ReadableMap pushType) {}
    @Override public void recordChargedEvent(ReadableMap details, ReadableArray items) {}
  }
}
