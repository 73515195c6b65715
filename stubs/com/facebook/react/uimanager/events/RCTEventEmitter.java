// Stand-in for React Native's host (react-android, not served here).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/** The JavaScript side of views' direct events; ReactContext.getJSModule returns one that records them. */
public interface RCTEventEmitter {
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
