/*
 * Completes a future at most once through a compare-and-set on the shared state slot. set stores a
 * value, setException stores a FailureHolder, and setFuture either copies a finished future's
 * result or installs a FutureListener that ties this future to the other one. Each setter returns
 * true only when it moved the state away from empty.
 */
package app.bridge;

public final class ResultFuture extends BaseFuture {
    public final boolean set(Object obj) {
        if (obj == null) {
            obj = NULL_VALUE;
        }
        if (UPDATER.compareAndSet(this, null, obj)) {
            complete(this);
            return true;
        }
        return false;
    }

    public final boolean setException(Throwable throwable) {
        FailureHolder failureHolder = new FailureHolder(throwable);
        if (UPDATER.compareAndSet(this, null, failureHolder)) {
            complete(this);
            return true;
        }
        return false;
    }

    public final boolean setFuture(CallbackFuture future) {
        // Throws NullPointerException at once when future is null.
        future.getClass();
        Object savedState = this.state;
        if (savedState == null) {
            if (future.isDone()) {
                Object value = resolvedValue(future);
                if (!UPDATER.compareAndSet(this, null, value)) {
                    return false;
                }
                complete(this);
                return true;
            }
            FutureListener futureListener = new FutureListener(this, future);
            if (UPDATER.compareAndSet(this, null, futureListener)) {
                try {
                    future.addListener(futureListener, InlineExecutor.INSTANCE);
                } catch (Throwable throwable) {
                    FailureHolder failureHolder;
                    try {
                        failureHolder = new FailureHolder(throwable);
                    } catch (Throwable ignored) {
                        failureHolder = FailureHolder.FALLBACK;
                    }
                    // A failed registration replaces the listener with the failure, but only if
                    // nothing else completed this future meanwhile.
                    UPDATER.compareAndSet(this, futureListener, failureHolder);
                }
                return true;
            }
            savedState = this.state;
        }
        // When this future was already cancelled, the cancellation, with its interrupt flag, is
        // passed on to the given future.
        if (savedState instanceof CancellationHolder) {
            future.cancel(((CancellationHolder) savedState).mayInterrupt);
        }
        return false;
    }
}
