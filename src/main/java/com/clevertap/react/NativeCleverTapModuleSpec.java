/*
 * Defines the abstract native side of the React Native module registered as "CleverTapReact". A
 * concrete subclass must supply every abstract @ReactMethod body and the constants map returned by
 * getTypedExportedConstants. getConstants passes that map straight through, but in debug or
 * internal builds it first compares the map's keys with a fixed list of 26 names declared for the
 * JS side and throws if either set has a key the other lacks. All bridge methods return void, so
 * each result reaches JS only through a Callback or Promise argument.
 */
package com.clevertap.react;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extending ReactContextBaseJavaModule gives subclasses access to the application context. The
 * TurboModule marker interface lets the same class serve both the bridge and the new module
 * system.
 */
public abstract class NativeCleverTapModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JS looks up the module by this exact string through getName, so renaming it breaks every
   * lookup from the JS side.
   */
  public static final String NAME = "CleverTapReact";

  /**
   * The context goes to the base class, which keeps it for later calls; subclasses must forward it
   * through this constructor.
   */
  public NativeCleverTapModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @Override
  @Nullable
  public final Map<String, Object> getConstants() {
    // In release builds a null result is returned unchanged, but in debug builds keySet below
    // would throw on it, so implementations should return a non-null map.
    final Map<String, Object> constants = getTypedExportedConstants();
    // The comparison runs only in debug or internal builds, so a mismatch fails loudly during
    // development while release builds skip the work and never throw here.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // Checks that the exported constants match the ones declared for the JS side
      final Set<String> constantTypifiedExportedKeys = constants.keySet();
      // Any new exported constant has to be added both to this list and to the subclass's map in
      // the same change. Otherwise the check below fails as soon as constants are first read in a
      // debug build.
      Set<String> codeDeclaredExportedConstants = new HashSet<>(Arrays.asList(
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
"FCM"
      ));

      // This set is empty, so subtracting it changes nothing. Only keys placed here would be
      // tolerated as undeclared extras, and it is applied in the first direction only.
      final Set<String> ignoredConstants = new HashSet<>();

      // The copy matters because keySet is a live view of the constants map; calling removeAll on
      // the view itself would delete entries from the map that is returned to JS.
      final Set<String> extraKeysInConstantTypifiedExportedConstants =
        new HashSet<>(constantTypifiedExportedKeys);
      // Computes map keys minus declared names. For example, a map holding all 26 declared names
      // plus "Foo" leaves {Foo}, which triggers the exception below.
      extraKeysInConstantTypifiedExportedConstants.removeAll(codeDeclaredExportedConstants);
      extraKeysInConstantTypifiedExportedConstants.removeAll(ignoredConstants);
      // With that {Foo} example, the message reads "Native Module Flow doesn't declare constants:
      // [Foo]", naming every unexpected key at once.
      if (!extraKeysInConstantTypifiedExportedConstants.isEmpty()) {
        throw new IllegalStateException(
          String.format(
            "Native Module Flow doesn't declare constants: %s",
            extraKeysInConstantTypifiedExportedConstants));
      }

      // Reverse difference: declared names minus map keys. If the map lacks "FCM", this leaves
      // {FCM} and the message reads "Native Module doesn't fill in constants: [FCM]".
      final Set<String> extraKeysInCodeDeclaredExportedConstants =
        new HashSet<>(codeDeclaredExportedConstants);
      extraKeysInCodeDeclaredExportedConstants.removeAll(constantTypifiedExportedKeys);
      if (!extraKeysInCodeDeclaredExportedConstants.isEmpty()) {
        throw new IllegalStateException(
          String.format(
            "Native Module doesn't fill in constants: %s",
            extraKeysInCodeDeclaredExportedConstants));
      }
    }
    // Only key sets are compared; values are never inspected, so a declared key mapped to a wrong
    // or null value still passes the check.
    return constants;
  }

  /**
   * Must return a map whose keys exactly equal the declared list above, with no more and no fewer
   * entries, or debug builds throw from getConstants.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * Because bridge methods return void, a lookup like this one can deliver its result only by
   * invoking the callback. A null callback is permitted by the annotation, so an implementation
   * has to tolerate it.
   */
  @ReactMethod
  public abstract void fetchVariables(@Nullable Callback successCallback);

  /**
   * JS numbers arrive as double, which is why sdkVersion here and the levels, intervals and
   * importances below are typed double; implementations narrow them as needed.
   */
  @ReactMethod
  public abstract void setLibrary(String library, double sdkVersion);

  @ReactMethod
  public abstract void defineFileVariable(String name);

  @ReactMethod
  public abstract void activate();

  @ReactMethod
  public abstract void setDebugLevel(double level);

  @ReactMethod
  public abstract void syncVariables();

  @ReactMethod
  public abstract void fetchAndActivate();

  @ReactMethod
  public abstract void profileAddMultiValue(String key, String value);

  /**
   * Parameter order is values first, then key. The other multi-value methods use the same order,
   * but profileAddMultiValue takes key first, so callers must match each signature exactly.
   */
  @ReactMethod
  public abstract void profileSetMultiValues(ReadableArray values, String key);

  @ReactMethod
  public abstract void getLastFetchTimeStampInMillis(Callback successCallback);

  @ReactMethod
  public abstract void syncVariablesinProd(boolean isProduction);

  @ReactMethod
  public abstract void suspendInAppNotifications();

  @ReactMethod
  public abstract void createNotification(@Nullable ReadableMap extras);

  @ReactMethod
  public abstract void promptForPushPermission(boolean showFallbackSettings);

  @ReactMethod
  public abstract void discardInAppNotifications();

  @ReactMethod
  public abstract void fetchWithMinimumFetchIntervalInSeconds(double minimumIntervalInSeconds);

  @ReactMethod
  public abstract void pushInstallReferrer(String source, String medium, String campaign);

  @ReactMethod
  public abstract void promptPushPrimer(ReadableMap json);

  @ReactMethod
  public abstract void fetchInApps(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void setPushTokenAsStringWithRegion(String token, String pushType, String region);

  @ReactMethod
  public abstract void syncCustomTemplatesInProd(boolean isProduction);

  @ReactMethod
  public abstract void onValueChanged(String name);

  @ReactMethod
  public abstract void enableDeviceNetworkInfoReporting(boolean enabled);

  @ReactMethod
  public abstract void setFCMPushTokenAsString(String token);

  @ReactMethod
  public abstract void disablePersonalization();

  @ReactMethod
  public abstract void setDefaultsMap(@Nullable ReadableMap defaults);

  /**
   * Promise-based methods like this one leave the JS await pending until the implementation calls
   * resolve or reject, so every path through the implementation must settle the promise.
   */
  @ReactMethod
  public abstract void customTemplateRunAction(String templateName, String actionArgs, Promise promise);

  @ReactMethod
  public abstract void eventGetLastTime(String eventName, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void getUserEventLogCount(String eventName, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void getFeatureFlag(String name, boolean defVal, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void sessionGetUTMDetails(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void initializeInbox();

  @ReactMethod
  public abstract void getVariable(String name, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void showInbox(@Nullable ReadableMap messageCfg);

  @ReactMethod
  public abstract void setOffline(boolean isOffline);

  @ReactMethod
  public abstract void setInstanceWithAccountId(String accountId);

  @ReactMethod
  public abstract void reset();

  @ReactMethod
  public abstract void getInitialUrl(Callback successCallback);

  @ReactMethod
  public abstract void sessionGetTotalVisits(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void sessionGetTimeElapsed(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void setMinimumFetchIntervalInSeconds(double value);

  @ReactMethod
  public abstract void onFileValueChanged(String name);

  @ReactMethod
  public abstract void profileGetCleverTapAttributionIdentifier(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void enablePersonalization();

  @ReactMethod
  public abstract void getUnreadInboxMessages(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void syncCustomTemplates();

  @ReactMethod
  public abstract void onVariablesChanged();

  @ReactMethod
  public abstract void customTemplateContextToString(String templateName, Promise promise);

  @ReactMethod
  public abstract void onVariablesChangedAndNoDownloadsPending();

  @ReactMethod
  public abstract void eventGetDetail(String eventName, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void eventGetFirstTime(String eventName, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void getString(String key, @Nullable Callback successCallback);

  /**
   * Boxed Boolean rather than boolean allows JS to omit the flag or pass null, so implementations
   * must handle the null case instead of unboxing directly.
   */
  @ReactMethod
  public abstract void setOptOut(boolean value, @Nullable Boolean noError);

  @ReactMethod
  public abstract void profileRemoveValueForKey(String key);

  /**
   * The amount is a boxed, nullable Double that precedes the key. A null amount reaches the
   * implementation as is, so the implementation must decide how to handle it.
   */
  @ReactMethod
  public abstract void profileIncrementValueForKey(@Nullable Double value, String key);

  @ReactMethod
  public abstract void getUserLastVisitTs(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void getInboxMessageForId(String messageId, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void setLocale(String locale);

  @ReactMethod
  public abstract void getAllDisplayUnits(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void getBoolean(String key, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void defineVariables(@Nullable ReadableMap variables);

  @ReactMethod
  public abstract void getUserAppLaunchCount(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void setLocation(double latitude, double longitude);

  @ReactMethod
  public abstract void onOneTimeVariablesChanged();

  @ReactMethod
  public abstract void getCleverTapID(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void markReadInboxMessagesForIDs(ReadableArray messageIds);

  @ReactMethod
  public abstract void createNotificationChannelGroup(String groupId, String groupName);

  @ReactMethod
  public abstract void getAllInboxMessages(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void registerForPush();

  @ReactMethod
  public abstract void resumeInAppNotifications();

  /**
   * JS event emitters call addListener and removeListeners on the native module, so these two
   * entries are expected even when an implementation keeps no per-listener state.
   */
  @ReactMethod
  public abstract void addListener(String eventType);

  @ReactMethod
  public abstract void getUserEventLogHistory(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void eventGetOccurrences(String eventName, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void onceVariablesChangedAndNoDownloadsPending();

  @ReactMethod
  public abstract void deleteNotificationChannelGroup(String groupId);

  @ReactMethod
  public abstract void profileDecrementValueForKey(@Nullable Double value, String key);

  @ReactMethod
  public abstract void deleteInboxMessagesForIDs(ReadableArray messageIds);

  /**
   * The importance value arrives as a JS number (double) and the group id comes before showBadge.
   * The sound and group variants further down keep this same leading order and append their extra
   * parameters.
   */
  @ReactMethod
  public abstract void createNotificationChannelWithGroupId(String channelId, String channelName, String channelDescription, double importance, String groupId, boolean showBadge);

  @ReactMethod
  public abstract void getDouble(String key, @Nullable Callback successCallback);

  /**
   * The count arrives as a double because it comes from a JS number.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void customTemplateSetPresented(String templateName, Promise promise);

  @ReactMethod
  public abstract void sessionGetScreenCount(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void profileGetCleverTapID(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void getUserEventLog(String eventName, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void createNotificationChannel(String channelId, String channelName, String channelDescription, double importance, boolean showBadge);

  @ReactMethod
  public abstract void getDisplayUnitForId(String id, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void customTemplateGetStringArg(String templateName, String argName, Promise promise);

  @ReactMethod
  public abstract void customTemplateSetDismissed(String templateName, Promise promise);

  @ReactMethod
  public abstract void markReadInboxMessageForId(String messageId);

  @ReactMethod
  public abstract void profileGetProperty(String propertyName, @Nullable Callback successCallback);

  @ReactMethod
  public abstract void deleteInboxMessageForId(String messageId);

  @ReactMethod
  public abstract void deleteNotificationChannel(String channelId);

  @ReactMethod
  public abstract void pushDisplayUnitViewedEventForID(String unitId);

  @ReactMethod
  public abstract void getInboxMessageUnreadCount(@Nullable Callback successCallback);

  /**
   * The sound variant puts showBadge before sound, whereas the group-and-sound variant below
   * inserts the group id before showBadge. Argument order therefore differs across the
   * channel-creation methods.
   */
  @ReactMethod
  public abstract void createNotificationChannelWithSound(String channelId, String channelName, String channelDesc, double importance, boolean showBadge, String sound);

  @ReactMethod
  public abstract void profileSet(@Nullable ReadableMap profile);

  @ReactMethod
  public abstract void profileRemoveMultiValue(String value, String key);

  @ReactMethod
  public abstract void getInboxMessageCount(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void fetch();

  @ReactMethod
  public abstract void recordEvent(String name, @Nullable ReadableMap extras);

  @ReactMethod
  public abstract void getVariables(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void profileRemoveMultiValues(ReadableArray values, String key);

  @ReactMethod
  public abstract void customTemplateGetNumberArg(String templateName, String argName, Promise promise);

  @ReactMethod
  public abstract void profileAddMultiValues(ReadableArray values, String key);

  @ReactMethod
  public abstract void onEventListenerAdded(String eventName);

  @ReactMethod
  public abstract void sessionGetPreviousVisitTime(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void recordScreenView(String screenName);

  @ReactMethod
  public abstract void customTemplateGetBooleanArg(String templateName, String argName, Promise promise);

  @ReactMethod
  public abstract void isPushPermissionGranted(@Nullable Callback successCallback);

  @ReactMethod
  public abstract void createNotificationChannelWithGroupIdAndSound(String channelID, String channelName, String channelDesc, double importance, String groupID, boolean showBadge, String sound);

  @ReactMethod
  public abstract void customTemplateGetFileArg(String templateName, String argName, Promise promise);

  @ReactMethod
  public abstract void dismissInbox();

  @ReactMethod
  public abstract void onUserLogin(@Nullable ReadableMap profile);

  @ReactMethod
  public abstract void clearInAppResources(boolean expiredOnly);

  @ReactMethod
  public abstract void customTemplateGetObjectArg(String templateName, String argName, Promise promise);

  @ReactMethod
  public abstract void pushDisplayUnitClickedEventForID(String unitId);

  @ReactMethod
  public abstract void pushInboxNotificationViewedEventForId(String messageId);

  @ReactMethod
  public abstract void pushInboxNotificationClickedEventForId(String messageId);

  @ReactMethod
  public abstract void getEventHistory(@Nullable Callback successCallback);

  /**
   * The push type is passed as a map, not a string, unlike setPushTokenAsStringWithRegion, which
   * takes the type and region as separate strings.
   */
  @ReactMethod
  public abstract void pushRegistrationToken(String token, @Nullable ReadableMap pushType);

  @ReactMethod
  public abstract void recordChargedEvent(@Nullable ReadableMap details, ReadableArray items);
}
