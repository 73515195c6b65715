// Stand-in for React Native's host (react-android, not served here). A ContextWrapper that keeps the
// current activity and the lifecycle listeners, which the host's onHostResume/onHostPause/onHostDestroy
// call, and whose JS modules record every event that reaches JavaScript, for the host to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  /** One event that reached JavaScript: a device event (viewTag null) or a view's direct event. */
  public static final class JSEvent {
    public final String name;
    public final Integer viewTag;
    public final Object data;

    JSEvent(String name, Integer viewTag, Object data) {
      this.name = name;
      this.viewTag = viewTag;
      this.data = data;
    }

    @Override
    public String toString() {
      return (viewTag != null ? "view " + viewTag + " " : "") + name + " " + data;
    }
  }

  /** The context that holds the React instance's state; this one, or the one it was made over. */
  private final ReactContext root;
  private final List<JSEvent> jsEvents = new CopyOnWriteArrayList<>();
  private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
    root = this;
  }

  /** A context over the same React instance as {@code shared}: same activity, listeners, events. */
  protected ReactContext(ReactContext shared, Context base) {
    super(base);
    root = shared.root;
  }

  public Activity getCurrentActivity() {
    return root.currentActivity;
  }

  public boolean hasActiveReactInstance() {
    // Always true here; React Native says false once the instance is gone.
    return true;
  }

  public boolean hasActiveCatalystInstance() {
    return true;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // Only added here; React Native also calls onHostResume at once when the host is already
    // resumed.
    root.listeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    root.listeners.remove(listener);
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter)
          (name, data) -> root.jsEvents.add(new JSEvent(name, null, data));
    }
    if (jsInterface == RCTEventEmitter.class) {
      return (T) (RCTEventEmitter) (tag, name, event) -> root.jsEvents.add(new JSEvent(name, tag, event));
    }
    throw new IllegalArgumentException("No JS module " + jsInterface.getName());
  }

  // ── The host's side ──

  /** Every event that has reached JavaScript so far, oldest first. */
  public List<JSEvent> getJSEvents() {
    return root.jsEvents;
  }

  public void onHostResume(Activity activity) {
    root.currentActivity = activity;
    for (LifecycleEventListener l : root.listeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : root.listeners) l.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener l : root.listeners) l.onHostDestroy();
    root.currentActivity = null;
  }
}
