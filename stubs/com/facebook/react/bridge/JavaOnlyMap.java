// Stand-in for React Native's host (react-android, not served here): a bridge map backed by a
// LinkedHashMap; numbers are kept as the Java values put in.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> backing = new LinkedHashMap<>();

  /** A map of alternating keys and values, as the host passes arguments from JavaScript. */
  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.backing.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Override public boolean hasKey(String name) { return backing.containsKey(name); }
  @Override public boolean isNull(String name) { return backing.get(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) backing.get(name); }
  @Override public double getDouble(String name) { return ((Number) backing.get(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) backing.get(name)).intValue(); }
  @Override public String getString(String name) { return (String) backing.get(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) backing.get(name); }

  @Override public void putNull(String key) { backing.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { backing.put(key, value); }
  @Override public void putDouble(String key, double value) { backing.put(key, value); }
  @Override public void putInt(String key, int value) { backing.put(key, value); }
  @Override public void putString(String key, String value) { backing.put(key, value); }

  public Map<String, Object> toHashMap() {
    return new LinkedHashMap<>(backing);
  }

  @Override
  public String toString() {
    return backing.toString();
  }
}
