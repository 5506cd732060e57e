/*
 * A LinkedHashMap that keeps insertion order, rejects null keys and values, and can be frozen.
 * While mutable is false, put, putAll, remove and clear throw UnsupportedOperationException
 * through checkMutable. Equality and hashing compare byte-array values by content, so two maps
 * holding equal bytes in separate arrays are equal and hash alike. mutableCopy gives an editable
 * map from a frozen one.
 */
package app.bridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map that can become immutable, rejecting further mutations.
 */
public final class FreezableMap
        extends LinkedHashMap {

    /**
     * Shared frozen empty map; the static block clears mutable after the no-arg constructor has
     * set it to true.
     */
    public static final FreezableMap EMPTY;

    static {
        EMPTY = new FreezableMap();
        EMPTY.mutable = false;
    }

    /**
     * Public and writable, so callers can freeze or unfreeze a map directly; checkMutable reads it
     * on each guarded mutation.
     */
    public boolean mutable;

    public FreezableMap() {
        mutable = true;
    }

    /**
     * Does not set mutable, so a map built this way starts frozen, because the field defaults to
     * false.
     */
    public FreezableMap(Map source) {
        super(source);
    }

    public final void checkMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }

    public final FreezableMap mutableCopy() {
        // An empty source yields a fresh map without copying anything.
        if (isEmpty()) {
            return new FreezableMap();
        }
        FreezableMap copy = new FreezableMap(this);
        // The copying constructor leaves the copy frozen, so this step is what makes it editable.
        copy.mutable = true;
        return copy;
    }

    @Override
    public final void clear() {
        checkMutable();
        super.clear();
    }

    @Override
    public final Set entrySet() {
        // An empty map hands out the shared immutable empty set instead of its own entry view.
        return isEmpty() ? Collections.EMPTY_SET : super.entrySet();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Map)) {
            return false;
        }
        Map map = (Map) other;
        if (this == map) {
            return true;
        }
        // With equal sizes, finding each of this map's keys in the other map means the two key
        // sets are the same.
        if (size() != map.size()) {
            return false;
        }
        for (Object object : entrySet()) {
            Map.Entry entry = (Map.Entry) object;
            if (!map.containsKey(entry.getKey())) {
                return false;
            }
            Object value = entry.getValue();
            Object otherValue = map.get(entry.getKey());
            // Byte arrays are compared by content, everything else by equals().
            boolean same = value instanceof byte[] && otherValue instanceof byte[]
                    ? Arrays.equals((byte[]) value, (byte[]) otherValue)
                    : value.equals(otherValue);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        // Sums key hash XOR value hash over the entries, so iteration order does not change the
        // result.
        for (Object object : entrySet()) {
            Map.Entry entry = (Map.Entry) object;
            hash += hashOf(entry.getKey()) ^ hashOf(entry.getValue());
        }
        return hash;
    }

    // Content hash for byte arrays (seeded with the length, never 0), hashCode() otherwise.
    private static int hashOf(Object object) {
        if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            int length = bytes.length;
            // For the bytes {1, 2}: start at 2, then 2*31+1 = 63, then 63*31+2 = 1955; an empty
            // array gives 0 and is bumped to 1.
            int hash = length;
            for (int index = 0; index < length; index++) {
                hash = hash * 31 + bytes[index];
            }
            if (hash == 0) {
                hash = 1;
            }
            return hash;
        }
        return object.hashCode();
    }

    @Override
    public final Object put(Object key, Object value) {
        checkMutable();
        // Null keys and values are rejected here, and equals and hashCode call methods on the keys
        // and values they hold.
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        return super.put(key, value);
    }

    @Override
    public final void putAll(Map map) {
        checkMutable();
        // All entries are checked before any is copied, so a null key or value leaves this map
        // unchanged.
        for (Object key : map.keySet()) {
            Objects.requireNonNull(key);
            Objects.requireNonNull(map.get(key));
        }
        super.putAll(map);
    }

    @Override
    public final Object remove(Object key) {
        checkMutable();
        return super.remove(key);
    }
}
