package com.evvalia;

import android.app.Application;

import com.evvalia.CrashDiagnostics.NativeCrashDiagnosticsPackage;
import com.evvalia.LivePlayerBridge.AlivcPlayerPackage;
import com.evvalia.LivePushBridge.AlivcPushPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application. Its {@link ReactNativeHost} holds the application's package list, from which
 * React Native creates the modules and views that JavaScript sees.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once with the Application; getReactNativeHost() always hands back this same host.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // React Native creates modules and views in this list's order; a package left out of
            // this list is never seen by JavaScript.
            return Arrays.asList(new AlivcPlayerPackage(), new AlivcPushPackage(),
                    new RNInsightsPackage(), new NativeCrashDiagnosticsPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
