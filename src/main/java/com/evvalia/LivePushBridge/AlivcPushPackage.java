/*
 * Registers the push bridge with React Native: one AlivcPushModule for controlling the pusher and
 * one AlivcPushViewManager for the preview view.
 */
package com.evvalia.LivePushBridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class AlivcPushPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built per ReactApplicationContext, and its constructor registers itself
        // for host lifecycle events.
        return Arrays.asList(new AlivcPushModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new AlivcPushViewManager());
    }
}
