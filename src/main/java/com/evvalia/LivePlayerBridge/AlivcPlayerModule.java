/*
 * Gives JavaScript a pull-style check of whether the app's activity is in Picture-in-Picture mode,
 * and feeds the current activity to the shared AlivcPlayerManager when the module is built.
 */
package com.evvalia.LivePlayerBridge;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AlivcPlayerModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    /**
     * getCurrentActivity() may be null this early; the manager's setActivity ignores null, so any
     * earlier registration stays.
     */
    public AlivcPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Initial context registration
        AlivcPlayerManager.getInstance().init(reactContext, getCurrentActivity());
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string.
        return "AlivcPlayerModule";
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required for NativeEventEmitter
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Required for NativeEventEmitter
    }

    @ReactMethod
    public void isPictureInPictureMode(Promise promise) {
        // Prefer the current activity; fall back to the one known to the manager.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            // The manager holds the activity only weakly and drops it in notifyActivityDestroyed,
            // so this can still be null.
            activity = AlivcPlayerManager.getInstance().getActivity();
        }

        if (activity != null) {
            boolean isPiP = activity.isInPictureInPictureMode();
            Log.d("PiP_Debug", "Native Module Pull - Status: " + isPiP + " for " + activity.getClass().getSimpleName());
            promise.resolve(isPiP);
        } else {
            // With no activity known, the promise resolves false instead of rejecting, so callers
            // always get a boolean.
            promise.resolve(false);
        }
    }
}
