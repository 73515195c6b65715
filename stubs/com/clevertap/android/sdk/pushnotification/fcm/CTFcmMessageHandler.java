// Stand-in for CleverTap's Android SDK (served only as an AAR that needs its own resources and servers).
// It posts a notification built from a message's data ("title" and "body") through NotificationManager,
// and keeps the token for its service in its preferences; a message without both is not its own.
package com.clevertap.android.sdk.pushnotification.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CTFcmMessageHandler implements IFcmMessageHandler {
  public static final String PREFS = "clevertap";
  public static final String TOKEN_KEY = "fcm_token";
  private static final String CHANNEL = "clevertap_default";

  @Override
  public boolean createNotification(Context context, RemoteMessage message) {
    Map<String, String> data = message.getData();
    String title = data.get("title");
    String body = data.get("body");
    if (title == null || body == null) return false;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    }
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .build();
    String id = message.getMessageId();
    nm.notify(id != null ? id.hashCode() : (title + body).hashCode(), notification);
    return true;
  }

  @Override
  public boolean onNewToken(Context context, String token) {
    // Kept only in local preferences; the SDK also registers the token with its servers.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, token).apply();
    return true;
  }
}
