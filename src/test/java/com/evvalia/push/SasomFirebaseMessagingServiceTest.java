/*
 * Checks that the push service hands a new token and incoming messages both to CleverTap's handler
 * and to React Native Firebase. The token must land in CleverTap's preferences. Of the two
 * messages, only the one with a title and body posts a notification. React Native Firebase must
 * record a token refresh, then one event per message, in order.
 */
package com.evvalia.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import com.clevertap.android.sdk.pushnotification.fcm.CTFcmMessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SasomFirebaseMessagingServiceTest {

  private static RemoteMessage message(String id, String... data) {
    Bundle bundle = new Bundle();
    bundle.putString("google.message_id", id);
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    return new RemoteMessage(bundle);
  }

  @Test
  public void tokensAndMessagesGoToCleverTapThenToReactNativeFirebase() {
    // The events list is reached statically, so it is emptied first to keep earlier events out of
    // the count of three.
    ReactNativeFirebaseMessagingService.getEvents().clear();
    SasomFirebaseMessagingService service = Robolectric.setupService(SasomFirebaseMessagingService.class);

    service.onNewToken("fcm-token-1");
    service.onMessageReceived(message("m-1", "title", "Drop at 8pm", "body", "Your size is back"));
    service.onMessageReceived(message("m-2", "deeplink", "evv://orders"));

    String token = service.getSharedPreferences(CTFcmMessageHandler.PREFS, Context.MODE_PRIVATE)
        .getString(CTFcmMessageHandler.TOKEN_KEY, null);
    assertEquals("fcm-token-1", token);
    List<Notification> posted = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    // Two messages arrive but only one notification is posted: the deeplink-only message posts
    // none.
    assertEquals(1, posted.size());
    assertEquals("Drop at 8pm", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your size is back", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

    List<Map.Entry<String, Object>> events = ReactNativeFirebaseMessagingService.getEvents();
    // One token refresh plus one event for each of the two messages.
    assertEquals(3, events.size());
    assertEquals("messaging_token_refresh", events.get(0).getKey());
    assertEquals("fcm-token-1", events.get(0).getValue());
    assertEquals("m-1", ((Map<?, ?>) events.get(1).getValue()).get("messageId"));
    // The data map holds only the deeplink pair. The google.message_id key that message() puts in
    // the bundle must not appear there.
    assertEquals(Map.of("deeplink", "evv://orders"), ((Map<?, ?>) events.get(2).getValue()).get("data"));
  }
}
