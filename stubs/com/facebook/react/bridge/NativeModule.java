// Stand-in for React Native's host (react-android, not served here).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
