/*
 * Immutable key/value map entry that also carries mutable next/previous links for chaining in a
 * doubly linked list. Equality and hashing assume a non-null key and value.
 */
package app.bridge;

import java.util.Map;

public final class EntryNode implements Map.Entry {
    /**
     * Only the links can change; the key and value are fixed at construction.
     */
    public EntryNode next;
    public EntryNode previous;
    public final Object key;
    public final Object value;

    public EntryNode(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Only another EntryNode can compare equal, even when a different Map.Entry holds the same
        // key and value.
        if (!(obj instanceof EntryNode)) {
            return false;
        }
        EntryNode entry = (EntryNode) obj;
        return this.key.equals(entry.key) && this.value.equals(entry.value);
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode() ^ this.value.hashCode();
    }

    @Override
    public final Object setValue(Object obj) {
        // Always throws, because the value field is final.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        return String.valueOf(this.key) + '=' + String.valueOf(this.value);
    }
}
