// Stand-in for React Native's host (react-android, not served here).
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  /** Set by the host for modules that emit events through their spec; null until then. */
  protected Callback mEventEmitterCallback;

  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void invalidate() {
  }
}
