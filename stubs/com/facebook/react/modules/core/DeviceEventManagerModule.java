// Stand-in for React Native's host (react-android, not served here).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** The JavaScript side of device events; ReactContext.getJSModule returns one that records them. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
