/*
 * Tells React Native which native code this library provides: two native modules,
 * AlivcPlayerModule and AliPlayerPiPEventsModule, and one view manager.
 */
package com.evvalia.LivePlayerBridge;

import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlivcPlayerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Building AlivcPlayerModule also registers the current activity with the manager
        // singleton.
        modules.add(new AlivcPlayerModule(reactContext));
        modules.add(new AliPlayerPiPEventsModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        Log.d("AliPlayer_Debug", "Package: Registering View Managers");
        // Collections.singletonList returns an immutable one-element list.
        return Collections.singletonList(new AlivcPlayerViewManager());
    }
}
