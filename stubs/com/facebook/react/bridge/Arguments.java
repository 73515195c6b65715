// Stand-in for React Native's host (react-android, not served here).
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    // A JavaOnlyMap here, where React Native returns a native-backed map.
    return new JavaOnlyMap();
  }
}
