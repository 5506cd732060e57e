/*
 * Marks a continuation as cancelled through an exceptional completion, with an int field starting
 * at zero that the static updater can change atomically.
 */
package app.bridge;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class ContinuationCancelledState extends ExceptionalCompletion {
    public static final AtomicIntegerFieldUpdater resumedUpdater;
    private volatile int _resumed;

    static {
        final AtomicIntegerFieldUpdater<ContinuationCancelledState> updater = AtomicIntegerFieldUpdater.newUpdater(ContinuationCancelledState.class, "_resumed");
        resumedUpdater = updater;
    }

    public ContinuationCancelledState(final ContinuationHandle x, final Throwable t, final boolean b) {
        // With no cause given, the exception message names the continuation through its toString.
        super((t == null) ? new CancellationException("Continuation " + x + " was cancelled normally") : t, b);
        this._resumed = 0;
    }
}
