// Stand-in for CleverTap's Android SDK (served only as an AAR that needs its own resources and servers).
package com.clevertap.android.sdk.pushnotification.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public interface IFcmMessageHandler {
  boolean createNotification(Context context, RemoteMessage message);

  boolean onNewToken(Context context, String token);
}
