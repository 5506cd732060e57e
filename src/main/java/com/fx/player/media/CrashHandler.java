/*
 * A default uncaught-exception handler that queues the failure text through UrlPatterns before
 * passing the exception on.
 */
package com.fx.player.media;

import app.bridge.UrlPatterns;

/**
 * Logs an uncaught exception through UrlPatterns, then hands it to the handler that was installed
 * before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Read when the handler is built, so it must be built before being installed; otherwise it
     * would capture itself and loop.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        UrlPatterns.logError(error);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
