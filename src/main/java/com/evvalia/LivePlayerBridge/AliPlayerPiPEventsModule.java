/*
 * Forwards picture-in-picture lifecycle events from native Android code to React Native JS, and
 * lets JS ask native code to stop PiP. The static send methods go through the most recently
 * constructed module, held in a volatile static field, which emits a device event only while a
 * React instance is active. Calls from JS to stop PiP are posted to the main thread before
 * reaching the player manager.
 */
package com.evvalia.LivePlayerBridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends PiP lifecycle events (restore, stopped, mode changed) from Android to React Native JS.
 */
public class AliPlayerPiPEventsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "AliPlayer_Debug";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set by each constructor call and cleared in invalidate, so events sent before a module
     * exists or after teardown are dropped silently.
     */
    private static volatile AliPlayerPiPEventsModule sharedInstance;

    public AliPlayerPiPEventsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sharedInstance = this;
    }

    @Override
    public String getName() {
        return "AliPlayerPiPEvents";
    }

    @Override
    public void invalidate() {
        // Only clear the reference if it still points here, so tearing down an older module cannot
        // wipe a newer one that already replaced it.
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        super.invalidate();
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required for NativeEventEmitter on RN Android
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Required for NativeEventEmitter on RN Android
    }

    @ReactMethod
    public void stopPiP() {
        Log.d(TAG, "stopPiP called from JS");
        // Posted to the main looper so stopFloat runs on the UI thread rather than on the thread
        // that calls this method.
        MAIN.post(() -> AlivcPlayerManager.getInstance().stopFloat(AlivcPlayerManager.FloatStopReason.JS_STOP));
    }

    private void emit(String eventName, Object params) {
        ReactApplicationContext ctx = getReactApplicationContext();
        // With no active React instance, for example during a reload, the event is discarded
        // rather than queued.
        if (ctx == null || !ctx.hasActiveReactInstance()) return;
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } catch (Exception e) {
            Log.w(TAG, "emit " + eventName + " failed: " + e.getMessage());
        }
    }

    private static void send(String eventName, Object params) {
        // Read the volatile field once so the null check and the emit call use the same instance
        // even if invalidate runs in between.
        AliPlayerPiPEventsModule m = sharedInstance;
        if (m != null) {
            m.emit(eventName, params);
        }
    }

    static void sendPiPRestoreEvent() {
        send("onPiPRestore", null);
    }

    static void sendPiPStoppedEvent() {
        send("onPiPStopped", null);
    }

    static void sendPiPModeChangedEvent(boolean isInPiPMode) {
        // The JS listener receives a payload such as {isInPiPMode: true}.
        WritableMap params = Arguments.createMap();
        params.putBoolean("isInPiPMode", isInPiPMode);
        send("onPiPModeChanged", params);
    }
}
