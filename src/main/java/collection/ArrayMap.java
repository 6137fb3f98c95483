/*
 * Implements a compact map that keeps its entries in two parallel arrays. hashes holds key hash
 * codes in ascending order, and array holds each entry's key at 2i and its value at 2i+1. A lookup
 * binary-searches the hashes and then scans neighbouring entries that share the hash; a null key
 * uses hash 0. put and removeAt shift entries to keep that order. Capacity grows to 4, then 8,
 * then by half again, and it shrinks when under a third is used. Freed arrays of capacity 4 and 8
 * go into static chains shared by all instances and guarded by the class lock. Instance fields
 * have no locking, and a size change noticed partway through an operation throws
 * ConcurrentModificationException.
 */
package collection;

import static androidx.collection.internal.ContainerHelpersKt.EMPTY_INTS;
import static androidx.collection.internal.ContainerHelpersKt.EMPTY_OBJECTS;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap<K, V> {
    // Recycled arrays for maps with capacity 4 and 8.
    public static Object[] smallCache;
    /**
     * Number of arrays in the smallCache chain; free stops adding once it reaches 10.
     */
    public static int smallCacheSize;
    /**
     * Head of the chain of recycled 16-slot arrays for capacity 8; slot 0 links to the next cached
     * array and slot 1 holds its 8-entry hashes array.
     */
    public static Object[] largeCache;
    public static int largeCacheSize;
    /**
     * Its length is the capacity, and only the first size entries are meaningful.
     */
    public int[] hashes = EMPTY_INTS;
    /**
     * Twice the capacity long, with the key at even slots and the value at odd slots.
     */
    public Object[] array = EMPTY_OBJECTS;
    public int size = 0;

    /**
     * Returns the index of some entry with the given hash, or the complement of the insertion
     * point; for hashes 3, 7, 9 and hash 8, lo becomes 2, hi becomes 1 and the result is ~2, which
     * is -3.
     */
    public static int binarySearch(int[] hashes, int size, int hash) {
        int hi = size - 1;
        int lo = 0;
        int mid;
        while (lo <= hi) {
            // Addition binds tighter than >>>, so this is (lo + hi) >>> 1, which stays correct
            // even if the sum overflows int.
            mid = lo + hi >>> 1;
            int midVal;
            try {
                midVal = hashes[mid];
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
            if (midVal < hash) {
                lo = mid + 1;
                continue;
            }
            // Neither less nor greater, so midVal equals hash.
            if (midVal <= hash) {
                return mid;
            }
            hi = mid - 1;
        }
        return ~lo;
    }

    /**
     * Keeps the arrays only when capacity is 4 or 8 and that chain holds fewer than 10; other
     * arrays are simply dropped.
     */
    public static void free(int[] hashes, Object[] array, int size) {
        if (hashes.length == 8) {
            synchronized (ArrayMap.class) {
                if (largeCacheSize < 10) {
                    // Slots 0 and 1 become the chain link and the hashes array, and slots 2 to
                    // 2*size-1 are cleared so the cache keeps no entries reachable.
                    array[0] = largeCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    largeCache = array;
                    largeCacheSize++;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (ArrayMap.class) {
                if (smallCacheSize < 10) {
                    array[0] = smallCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    smallCache = array;
                    smallCacheSize++;
                }
            }
        }
    }

    /**
     * Sets hashes and array for the given capacity, popping a cached pair for 4 or 8 when one
     * exists and otherwise allocating new arrays; it copies nothing and leaves size alone.
     */
    public final void allocate(int size) {
        if (size == 8) {
            synchronized (ArrayMap.class) {
                Object[] amalloc = largeCache;
                if (amalloc != null) {
                    array = amalloc;
                    largeCache = (Object[]) amalloc[0];
                    hashes = (int[]) amalloc[1];
                    // The link and hashes slots are cleared so neither is read as a key or value.
                    amalloc[1] = null;
                    amalloc[0] = null;
                    largeCacheSize--;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (ArrayMap.class) {
                Object[] amalloc = smallCache;
                if (amalloc != null) {
                    array = amalloc;
                    smallCache = (Object[]) amalloc[0];
                    hashes = (int[]) amalloc[1];
                    amalloc[1] = null;
                    amalloc[0] = null;
                    smallCacheSize--;
                    return;
                }
            }
        }
        hashes = new int[size];
        array = new Object[size << 1];
    }

    public final void clear() {
        int osize = size;
        if (osize > 0) {
            // The fields are emptied before the old arrays go to free, so the map never points at
            // arrays placed in the shared cache.
            int[] ohashes = hashes;
            Object[] oarray = array;
            hashes = EMPTY_INTS;
            array = EMPTY_OBJECTS;
            size = 0;
            free(ohashes, oarray, osize);
        }
        // A positive size here means entries were added while the clear ran.
        if (size > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public final boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public final boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Requires a non-null key and its hash. After the binary search lands on one entry with that
     * hash, the loops check forward and then backward across the run of equal hashes. A miss
     * returns ~end, the slot just after the run, so a colliding new key is appended to its run; an
     * empty map returns -1, meaning insert at 0.
     */
    public final int indexOf(Object key, int hash) {
        int n = size;
        if (n == 0) {
            return -1;
        }
        int index = binarySearch(hashes, n, hash);
        if (index < 0) {
            return index;
        }
        if (key.equals(array[index << 1])) {
            return index;
        }
        int end;
        for (end = index + 1; end < n && hashes[end] == hash; end++) {
            if (key.equals(array[end << 1])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (key.equals(array[i << 1])) {
                return i;
            }
        }
        return ~end;
    }

    public final int indexOfKey(Object key) {
        return key == null ? indexOfNull() : indexOf(key, key.hashCode());
    }

    /**
     * Same search as indexOf, but for the null key, which is stored with hash 0 and matched by
     * identity.
     */
    public final int indexOfNull() {
        int n = size;
        if (n == 0) {
            return -1;
        }
        int index = binarySearch(hashes, n, 0);
        if (index < 0) {
            return index;
        }
        if (array[index << 1] == null) {
            return index;
        }
        int end;
        for (end = index + 1; end < n && hashes[end] == 0; end++) {
            if (array[end << 1] == null) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && hashes[i] == 0; i--) {
            if (array[i << 1] == null) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Scans only the odd value slots and turns slot i back into entry index i >> 1; the first
     * match wins and -1 means none.
     */
    public final int indexOfValue(Object value) {
        int n = size * 2;
        Object[] array = this.array;
        if (value == null) {
            for (int i = 1; i < n; i += 2) {
                if (array[i] == null) {
                    return i >> 1;
                }
            }
        } else {
            for (int i = 1; i < n; i += 2) {
                if (value.equals(array[i])) {
                    return i >> 1;
                }
            }
        }
        return -1;
    }

    public final V get(Object key) {
        return getOrDefault(key, null);
    }

    /**
     * defaultValue comes back only when the key is absent; a key mapped to null yields null.
     */
    @SuppressWarnings("unchecked")
    public final V getOrDefault(Object key, V defaultValue) {
        int index = indexOfKey(key);
        return index >= 0 ? (V) array[(index << 1) + 1] : defaultValue;
    }

    /**
     * index must be below size; it is not checked here.
     */
    @SuppressWarnings("unchecked")
    public final K keyAt(int index) {
        return (K) array[index << 1];
    }

    public final boolean isEmpty() {
        return size <= 0;
    }

    /**
     * An existing key has its value replaced and returned; otherwise the entry goes in at the slot
     * indexOf reported and null is returned.
     */
    @SuppressWarnings("unchecked")
    public final V put(K key, V value) {
        int osize = size;
        int hash;
        int index;
        if (key == null) {
            index = indexOfNull();
            hash = 0;
        } else {
            hash = key.hashCode();
            index = indexOf(key, hash);
        }
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object[] array = this.array;
            Object old = array[valueIndex];
            array[valueIndex] = value;
            return (V) old;
        }
        index = ~index;
        int[] ohashes = hashes;
        // A full map grows: under 4 entries to 4, under 8 to 8, otherwise by half, so 8 becomes 12
        // and 12 becomes 18.
        if (osize >= ohashes.length) {
            int n = 4;
            if (osize >= 8) {
                n = (osize >> 1) + osize;
            } else if (osize >= 4) {
                n = 8;
            }
            Object[] oarray = array;
            allocate(n);
            // allocate leaves size unchanged, so a different size means another change happened
            // meanwhile.
            if (osize != size) {
                throw new ConcurrentModificationException();
            }
            // Contents are copied before free runs, because free clears the old entry slots.
            if (hashes.length > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                System.arraycopy(oarray, 0, array, 0, oarray.length);
            }
            free(ohashes, oarray, osize);
        }
        // Entries from index onward move one place right, in key-value pairs, to open the slot.
        if (index < osize) {
            System.arraycopy(hashes, index, hashes, index + 1, osize - index);
            System.arraycopy(array, index << 1, array, (index + 1) << 1, (size - index) << 1);
        }
        // The final check catches a size change, or a slot beyond capacity, before anything is
        // written.
        if (osize == size && index < hashes.length) {
            hashes[index] = hash;
            array[index << 1] = key;
            array[(index << 1) + 1] = value;
            size++;
            return null;
        }
        throw new ConcurrentModificationException();
    }

    public final V remove(Object key) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return removeAt(index);
        }
        return null;
    }

    /**
     * index must be below size; the removed value is returned.
     */
    @SuppressWarnings("unchecked")
    public final V removeAt(int index) {
        Object oldVal = array[(index << 1) + 1];
        int osize = size;
        int nsize = 0;
        // Removing the only entry hands both arrays to free and returns the map to the empty
        // arrays.
        if (osize <= 1) {
            free(hashes, array, osize);
            hashes = EMPTY_INTS;
            array = EMPTY_OBJECTS;
        } else {
            nsize = osize - 1;
            int[] ohashes = hashes;
            // Shrinks only above capacity 8 with under a third used: capacity 30 with 9 entries
            // moves to capacity 13, and 8 or fewer entries to capacity 8.
            if (ohashes.length > 8 && osize < ohashes.length / 3) {
                Object[] oarray = array;
                allocate(osize > 8 ? osize + (osize >> 1) : 8);
                if (osize != size) {
                    throw new ConcurrentModificationException();
                }
                // Entries before and after the removed one are copied across, closing the gap.
                if (index > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(oarray, 0, array, 0, index << 1);
                }
                if (index < nsize) {
                    System.arraycopy(ohashes, index + 1, hashes, index, nsize - index);
                    System.arraycopy(oarray, (index + 1) << 1, array, index << 1, (nsize - index) << 1);
                }
            } else {
                if (index < nsize) {
                    System.arraycopy(ohashes, index + 1, ohashes, index, nsize - index);
                    System.arraycopy(array, (index + 1) << 1, array, index << 1, (nsize - index) << 1);
                }
                // The vacated last pair is nulled so the old key and value are no longer
                // referenced.
                array[nsize << 1] = null;
                array[(nsize << 1) + 1] = null;
            }
        }
        if (osize != size) {
            throw new ConcurrentModificationException();
        }
        size = nsize;
        return (V) oldVal;
    }

    /**
     * Removes only when the stored value is the same reference or equal; a null value matches only
     * a stored null.
     */
    public final boolean remove(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            V mapValue = valueAt(index);
            if (value == mapValue || value != null && value.equals(mapValue)) {
                removeAt(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an existing key is changed; for an absent key nothing is added and null is returned.
     */
    public final V replace(K key, V value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return setValueAt(index, value);
        }
        return null;
    }

    public final boolean replace(K key, V oldValue, V newValue) {
        int index = indexOfKey(key);
        if (index >= 0) {
            V mapValue = valueAt(index);
            if (mapValue == oldValue || oldValue != null && oldValue.equals(mapValue)) {
                setValueAt(index, newValue);
                return true;
            }
        }
        return false;
    }

    /**
     * A key mapped to null counts as absent, so its value is overwritten by put.
     */
    public final V putIfAbsent(K key, V value) {
        V mapValue = getOrDefault(key, null);
        return mapValue == null ? put(key, value) : mapValue;
    }

    @SuppressWarnings("unchecked")
    public final V setValueAt(int index, V value) {
        int valueIndex = (index << 1) + 1;
        Object[] array = this.array;
        Object old = array[valueIndex];
        array[valueIndex] = value;
        return (V) old;
    }

    public final int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    public final V valueAt(int index) {
        return (V) array[(index << 1) + 1];
    }

    /**
     * Accepts any ArrayMap or java.util.Map of the same size and looks up each of this map's keys
     * in it. A null value matches only if the other map holds that key with null.
     * NullPointerException or ClassCastException from the other map counts as unequal.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ArrayMap) {
            ArrayMap<?, ?> map = (ArrayMap<?, ?>) other;
            if (size != map.size) {
                return false;
            }
            try {
                for (int i = 0; i < size; i++) {
                    K key = keyAt(i);
                    V mine = valueAt(i);
                    Object theirs = map.getOrDefault(key, null);
                    if (mine == null) {
                        if (theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
                return true;
            } catch (NullPointerException | ClassCastException ignored) {
                return false;
            }
        }
        if (other instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) other;
            if (size != map.size()) {
                return false;
            }
            try {
                for (int i = 0; i < size; i++) {
                    K key = keyAt(i);
                    V mine = valueAt(i);
                    Object theirs = map.get(key);
                    if (mine == null) {
                        if (theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
                return true;
            } catch (NullPointerException | ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sums each value's hash XOR its stored key hash, which is 0 for a null key, matching how
     * java.util.Map defines hashCode for the same entries.
     */
    @Override
    public final int hashCode() {
        int[] hashes = this.hashes;
        Object[] array = this.array;
        int s = size;
        int v = 1;
        int i = 0;
        int result = 0;
        while (i < s) {
            Object value = array[v];
            result += (value == null ? 0 : value.hashCode()) ^ hashes[i];
            i++;
            v += 2;
        }
        return result;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // 28 characters per entry is only the builder's starting capacity.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            K key = keyAt(i);
            // A key or value that is this map prints as (this Map), which prevents endless
            // recursion.
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            V value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        return buffer.append('}').toString();
    }
}
