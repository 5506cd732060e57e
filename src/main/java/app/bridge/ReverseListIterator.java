/*
 * A list iterator wrapper that passes each element from the delegate iterator through the owning
 * list's transform function. The mode chooses whether the owner is treated as a ForwardList or a
 * ReverseList when the function is looked up. Index queries pass straight to the delegate, while
 * add and set are rejected, so the view can only be read.
 */
package app.bridge;

import java.util.AbstractList;
import java.util.ListIterator;

public final class ReverseListIterator extends ReverseIteratorBase implements ListIterator {
    public final int mode;
    public final AbstractList list;

    /**
     * The owning list must match the mode, a ForwardList for mode 0 and a ReverseList otherwise,
     * or convert throws ClassCastException.
     */
    public ReverseListIterator(AbstractList list, ListIterator listIterator, int mode) {
        super(listIterator, 0);
        this.mode = mode;
        this.list = list;
    }

    @Override
    public final Object convert(Object obj) {
        switch (this.mode) {
            case 0:
                return ((Transformer) ((ForwardList) this.list).function).apply(obj);
            default:
                return ((Transformer) ((ReverseList) this.list).function).apply(obj);
        }
    }

    @Override // java.util.ListIterator
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return ((ListIterator) this.delegate).hasPrevious();
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return ((ListIterator) this.delegate).nextIndex();
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        return convert(((ListIterator) this.delegate).previous());
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        return ((ListIterator) this.delegate).previousIndex();
    }

    @Override // java.util.ListIterator
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
