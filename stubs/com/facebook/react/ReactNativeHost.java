// Stand-in for React Native's host (react-android, not served here): made with the application, it holds
// the application's package list, which the host reads to create the modules and views.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  /**
   * The application is dropped here; React Native's host keeps it for getApplication.
   */
  protected ReactNativeHost(Application application) {
  }

  protected abstract List<ReactPackage> getPackages();
}
