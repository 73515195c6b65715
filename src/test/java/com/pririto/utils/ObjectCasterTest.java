/*
 * Checks that ObjectCaster.caster stores a String, Integer, Boolean, Long or null under the key
 * data, and that a Float yields an empty map.
 */
package com.pririto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import org.junit.Test;

public class ObjectCasterTest {

  @Test
  public void putsEachTypeItTakesUnderData() {
    assertEquals("hello", ObjectCaster.caster("hello").getString("data"));
    assertEquals(42, ObjectCaster.caster(42).getInt("data"));
    assertTrue(ObjectCaster.caster(true).getBoolean("data"));
    // The Long 5000000000 exceeds int range and is read back as a double. Delta 0 works because
    // 5e9 is exactly representable.
    assertEquals(5e9, ObjectCaster.caster(5_000_000_000L).getDouble("data"), 0);
    WritableMap nothing = ObjectCaster.caster(null);
    assertTrue(nothing.hasKey("data"));
    assertTrue(nothing.isNull("data"));
  }

  @Test
  public void aTypeItDoesNotTakeGivesAnEmptyMap() {
    WritableMap map = ObjectCaster.caster(1.5f);
    assertFalse(map.hasKey("data"));
    // The cast assumes caster returns a JavaOnlyMap.
    assertTrue(((JavaOnlyMap) map).toHashMap().isEmpty());
  }
}
