// Stand-in for React Native's host (react-android, not served here): the application that hands the
// host its ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
