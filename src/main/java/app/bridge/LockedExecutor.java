/*
 * Pairs an Executor with a lock object, both fixed at construction, so callers can pass them
 * together.
 */
package app.bridge;

import java.util.concurrent.Executor;

public final class LockedExecutor {
    public final Executor executor;
    public final Object lock;

    public LockedExecutor(final Object lock, final Executor executor) {
        this.lock = lock;
        this.executor = executor;
    }
}
