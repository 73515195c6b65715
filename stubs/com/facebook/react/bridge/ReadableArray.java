// Stand-in for React Native's host (react-android, not served here).
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  boolean getBoolean(int index);

  String getString(int index);
}
