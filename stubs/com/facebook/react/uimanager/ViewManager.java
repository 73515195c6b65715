// Stand-in for React Native's host (react-android, not served here). The host creates views through
// createView, applies @ReactProp props through updateProperties, sends commands through receiveCommand
// and drops views through onDropViewInstance.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Creates a view for the React tag {@code reactTag}, which becomes its id. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Applies each prop in {@code props} through the setter annotated with its @ReactProp name. */
  public void updateProperties(T view, ReadableMap props) {
    for (Method m : getClass().getMethods()) {
      ReactProp prop = m.getAnnotation(ReactProp.class);
      if (prop == null || !props.hasKey(prop.name())) continue;
      // Only boolean, int and double setters are read as such; any other type gets getString,
      // where React Native also converts floats, maps and arrays.
      Class<?> type = m.getParameterTypes()[1];
      // A cleared prop (null) gives a primitive setter its type's default, as React Native does.
      Object value = props.isNull(prop.name())
          ? (type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == double.class ? (Object) 0.0 : null)
          : type == boolean.class ? (Object) props.getBoolean(prop.name())
          : type == int.class ? (Object) props.getInt(prop.name())
          : type == double.class ? (Object) props.getDouble(prop.name())
          : props.getString(prop.name());
      try {
        m.invoke(this, view, value);
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw new RuntimeException("prop " + prop.name() + " failed", e);
      }
    }
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public Map<String, Integer> getCommandsMap() {
    return null;
  }

  public void receiveCommand(T root, int commandId, ReadableArray args) {
  }

  public void receiveCommand(T root, String commandId, ReadableArray args) {
  }

  public void onDropViewInstance(T view) {
  }
}
