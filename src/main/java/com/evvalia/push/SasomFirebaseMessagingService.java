package com.evvalia.push;

import android.util.Log;

import com.clevertap.android.sdk.pushnotification.fcm.CTFcmMessageHandler;
import com.clevertap.android.sdk.pushnotification.fcm.IFcmMessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService;

/**
 * FCM service that forwards new tokens and incoming push messages first to
 * CleverTap and then to React Native Firebase.
 *
 * Failures in either handler are logged and swallowed, so a failing CleverTap
 * step never keeps the message from reaching RNFB.
 */
public class SasomFirebaseMessagingService extends ReactNativeFirebaseMessagingService {

    /**
     * Tag shared by all four log calls, so one filter shows both handler paths.
     */
    private static final String TAG = "SasomFcmService";

    /**
     * One handler per service instance, reused for every token and message.
     */
    private final IFcmMessageHandler cleverTapHandler = new CTFcmMessageHandler();

    @Override
    public void onNewToken(String s) {
        // CleverTap goes first, but a Throwable from it is only logged, so RNFB still gets the
        // token.
        try {
            cleverTapHandler.onNewToken(getApplicationContext(), s);
        } catch (Throwable t) {
            Log.e(TAG, "CleverTap onNewToken failed; continuing to RNFB", t);
        }
        // Wrapped separately so a failure here is logged rather than escaping the FCM callback.
        try {
            super.onNewToken(s);
        } catch (Throwable t) {
            Log.e(TAG, "RNFB onNewToken failed", t);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Even if CleverTap cannot build a notification, RNFB still receives the same message.
        try {
            cleverTapHandler.createNotification(getApplicationContext(), remoteMessage);
        } catch (Throwable t) {
            Log.e(TAG, "CleverTap createNotification failed; continuing to RNFB", t);
        }
        try {
            super.onMessageReceived(remoteMessage);
        } catch (Throwable t) {
            Log.e(TAG, "RNFB onMessageReceived failed", t);
        }
    }
}
