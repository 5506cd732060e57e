/*
 * Groups polling settings, a scheduled executor and a listener with a running flag that starts
 * true.
 */
package app.bridge;

import java.util.concurrent.ScheduledExecutorService;

public final class PollingScheduler {
    public final PollingSettings settings;
    public final ScheduledExecutorService scheduler;
    public final PollingListener listener;
    /**
     * Volatile, so a write on one thread is seen by others without locking.
     */
    public volatile boolean running;

    public PollingScheduler(final PollingSettings settings, final ScheduledExecutorService scheduler, final PollingListener listener) {
        this.running = true;
        this.settings = settings;
        this.scheduler = scheduler;
        this.listener = listener;
    }
}
