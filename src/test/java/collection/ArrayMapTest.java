/*
 * Checks ArrayMap against the Map contract and against its own sizing rules: null keys and
 * colliding hashes, growth and shrinking of the hashes array, reuse of the static arrays cached
 * for capacities 4 and 8, equality and hash codes shared with HashMap, and toString of a map that
 * holds itself. The tests read package fields such as hashes, array and the static caches
 * directly. Because the caches are static, the test that depends on them resets them first.
 */
package collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ArrayMapTest {
  /**
   * Keys "k0" to "k<size-1>" map to the Integers 0 to size-1, so filled(4) and a shrunk map with
   * the same four entries compare equal.
   */
  private static ArrayMap<Object, Object> filled(int size) {
    ArrayMap<Object, Object> map = new ArrayMap<>();
    for (int i = 0; i < size; i++) {
      map.put("k" + i, i);
    }
    return map;
  }

  @Test
  public void worksAsAMapWithANullKeyAndCollidingHashes() {
    ArrayMap<String, String> map = new ArrayMap<>();
    // Both strings hash to 2112, since 65*31+97 and 66*31+66 are equal, so the map must tell the
    // keys apart by equals and not by hash alone.
    assertEquals("Aa".hashCode(), "BB".hashCode());
    assertNull(map.put("Aa", "1"));
    assertNull(map.put("BB", "2"));
    assertNull(map.put(null, "3"));
    assertEquals("1", map.put("Aa", "4"));
    assertEquals("4", map.get("Aa"));
    assertEquals("2", map.get("BB"));
    assertEquals("3", map.get(null));
    assertEquals("2", map.replace("BB", "5"));
    // Fails because BB now maps to "5", and a conditional replace needs the current value to
    // match.
    assertFalse(map.replace("BB", "2", "6"));
    assertTrue(map.containsValue("5"));
    assertEquals("4", map.remove("Aa"));
    assertFalse(map.containsKey("Aa"));
    assertTrue(map.containsKey("BB") && map.containsKey(null));
    assertFalse(map.remove(null, "x"));
    assertTrue(map.remove(null, "3"));
    assertEquals(1, map.size());
  }

  @Test
  public void growsFrom4To8To12AndShrinksOnRemove() {
    ArrayMap<Object, Object> map = filled(4);
    assertEquals(4, map.hashes.length);
    map.put("k4", 4);
    assertEquals(8, map.hashes.length);
    for (int i = 5; i < 9; i++) {
      map.put("k" + i, i);
    }
    assertEquals(12, map.hashes.length);
    for (int i = 9; i < 13; i++) {
      map.put("k" + i, i);
    }
    assertEquals(18, map.hashes.length);
    for (int i = 12; i >= 5; i--) {
      map.remove("k" + i);
    }
    assertEquals(18, map.hashes.length);
    map.remove("k4");
    assertEquals(8, map.hashes.length);
    assertEquals(filled(4), map);
  }

  @Test
  public void aNewMapReusesTheCachedArraysOfCapacity4And8() {
    // Empties the static caches so that the arrays freed by the two clear() calls below are the
    // only ones available for reuse.
    ArrayMap.smallCache = ArrayMap.largeCache = null;
    ArrayMap.smallCacheSize = ArrayMap.largeCacheSize = 0;
    ArrayMap<Object, Object> small = filled(3);
    Object[] smallArray = small.array;
    small.clear();
    ArrayMap<Object, Object> large = filled(6);
    Object[] largeArray = large.array;
    large.clear();

    ArrayMap<Object, Object> map = filled(1);
    assertSame(smallArray, map.array);
    assertNull(map.array[3]); // the cached array comes back cleared
    // Five entries need capacity 8, so the map takes the array freed by the six-entry map; the get
    // proves it holds the new entry, not stale data.
    map = filled(5);
    assertSame(largeArray, map.array);
    assertEquals(4, map.get("k4"));
  }

  @Test
  public void equalsAndHashCodeFollowTheMapRules() {
    ArrayMap<Object, Object> map = new ArrayMap<>();
    map.put(null, 1);
    map.put("a", null);
    Map<Object, Object> hashMap = new HashMap<>();
    hashMap.put(null, 1);
    hashMap.put("a", null);
    assertTrue(map.equals(hashMap));
    // Map hash codes are the sum of each entry's key hash XOR value hash, so equal maps of
    // different classes must agree.
    assertEquals(hashMap.hashCode(), map.hashCode());

    ArrayMap<Object, Object> other = new ArrayMap<>();
    other.put("a", null);
    other.put(null, 1);
    // Insertion order does not matter for equality.
    assertTrue(map.equals(other));
    hashMap.remove("a");
    hashMap.put("b", null);
    // Same size with one different key: unequal both against a HashMap and against another
    // ArrayMap.
    assertNotEquals(map, hashMap);
    other.remove("a");
    other.put("b", null);
    assertNotEquals(map, other);
  }

  @Test
  public void toStringOfAMapThatHoldsItself() {
    ArrayMap<Object, Object> map = new ArrayMap<>();
    map.put("self", map);
    // The self-reference prints as "(this Map)" instead of recursing without end.
    assertEquals("{self=(this Map)}", map.toString());
  }
}
