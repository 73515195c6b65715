// Stand-in for React Native's host (react-android, not served here): a bridge array backed by a list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Read-only here, filled only through of; React Native's JavaOnlyArray is also a WritableArray.
 */
public class JavaOnlyArray implements ReadableArray {
  private final List<Object> backing = new ArrayList<>();

  public static JavaOnlyArray of(Object... values) {
    JavaOnlyArray array = new JavaOnlyArray();
    array.backing.addAll(Arrays.asList(values));
    return array;
  }

  @Override public int size() { return backing.size(); }
  @Override public boolean isNull(int index) { return backing.get(index) == null; }
  @Override public boolean getBoolean(int index) { return (Boolean) backing.get(index); }
  @Override public String getString(int index) { return (String) backing.get(index); }

  @Override
  public String toString() {
    return backing.toString();
  }
}
