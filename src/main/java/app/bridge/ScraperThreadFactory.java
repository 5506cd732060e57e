/*
 * Supplies threads to runScript's executor. Nothing else is set on them, so each thread takes its
 * priority and group from the thread that creates it.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

/**
 * Makes runScript's worker: a daemon thread named "fx-scraper-script", so a script that is still
 * running never keeps the process alive.
 */
public final class ScraperThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "fx-scraper-script");
        // setDaemon must be called before start, and the executor only starts the thread after
        // this method returns.
        thread.setDaemon(true);
        return thread;
    }
}
