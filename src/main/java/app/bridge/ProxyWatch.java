/*
 * A one-way stop switch shared between a ChannelRouter and its refresh thread.
 */
package app.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps a ChannelRouter's route refresh (DispatchTask kind 25) running until cancelled. */
public final class ProxyWatch {
    /**
     * Atomic so a cancel from any thread is seen by the refresh loop. No method sets it back to
     * true.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    public boolean isActive() {
        return active.get();
    }

    public void cancel() {
        active.set(false);
    }
}
