/*
 * Immutable hash set kept in two arrays: elements holds the members in order for iteration and
 * copying, and table is an open-addressed probe table indexed by a scrambled hash masked with
 * mask. hashCode returns the stored hash instead of recomputing it. The iterator builds an
 * ArraySequence over elements once and caches it. EMPTY uses one shared zero-length array for both
 * arrays.
 */
package app.bridge;

import java.util.Iterator;

public final class ImmutableHashSet extends ArraySetBase {
    public static final ImmutableHashSet EMPTY;
    public static final Object[] EMPTY_ARRAY;
    public final transient Object[] elements;
    public final transient int hash;
    public final transient Object[] table;
    public final transient int mask;
    public final transient int size;

    static {
        Object[] objArr = new Object[0];
        EMPTY_ARRAY = objArr;
        // With a zero-length table, contains returns false before any probing.
        EMPTY = new ImmutableHashSet(0, 0, 0, objArr, objArr);
    }

    public ImmutableHashSet(final int hash, final int mask, final int size, final Object[] array, final Object[] table) {
        this.elements = array;
        this.hash = hash;
        this.table = table;
        this.mask = mask;
        this.size = size;
    }

    @Override
    public final boolean contains(final Object o) {
        if (o == null) {
            return false;
        }
        final Object[] table = this.table;
        if (table.length == 0) {
            return false;
        }
        // Scrambles hashCode with two multiplies and a rotate so that weak hash codes still spread
        // over the table; elements must have been placed with the same scrambling, or lookups
        // miss.
        final int rotateLeft = Integer.rotateLeft(o.hashCode() * -862048943, 15);
        int rotateLeft2 = rotateLeft * 461845907;
        while (true) {
            final int n = rotateLeft2 & this.mask;
            final Object o2 = table[n];
            // An empty slot ends the probe, so the table needs at least one null slot; a full
            // table would make a miss loop forever.
            if (o2 == null) {
                return false;
            }
            if (o2.equals(o)) {
                break;
            }
            // Linear probing moves to the next slot, and the mask wraps it on the next pass: with
            // mask 7, slot 7 moves to 8, which masks back to 0.
            rotateLeft2 = n + 1;
        }
        return true;
    }

    @Override
    public final int copyInto(final Object[] array) {
        final Object[] elements = this.elements;
        final int size = this.size;
        // The target array must have at least size slots, and only the first size entries are
        // copied.
        System.arraycopy(elements, 0, array, 0, size);
        return size;
    }

    @Override
    public final int elementsEnd() {
        return this.size;
    }

    @Override
    public final int elementsStart() {
        return 0;
    }

    @Override
    public final Object[] elementsArray() {
        return this.elements;
    }

    @Override // java.util.AbstractCollection
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final Iterator iterator() {
        ImmutableSequence list;
        // The list view is built once and stored in cachedList, and later iterators reuse it.
        if ((list = this.cachedList) == null) {
            SequenceIterator emptyIterator = ImmutableSequence.EMPTY_ITERATOR;
            final int size = this.size;
            if (size == 0) {
                list = ArraySequence.EMPTY;
            }
            else {
                list = new ArraySequence(this.elements, size);
            }
            this.cachedList = list;
        }
        return list.listIterator(0);
    }

    @Override // java.util.AbstractCollection
    public final int size() {
        return this.size;
    }
}
