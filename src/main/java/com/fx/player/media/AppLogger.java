/*
 * Writes queued log lines to files/app.log on a single daemon thread. The thread object exists
 * from class load, but it runs only once started. Each loop takes a line from UrlPatterns.queue,
 * adds a timestamp and appends it, opening and closing the file for every line.
 */
package com.fx.player.media;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.bridge.UrlPatterns;

/**
 * The writer of the UrlPatterns log: a daemon thread that appends each queued line to
 * files/app.log. ApplicationLoader starts it once.
 */
public final class AppLogger implements Runnable {
    public static volatile boolean running;
    /**
     * Built in the static initializer, so touching the class creates the thread but does not start
     * it.
     */
    public static final Thread loggerThread = new Thread(new AppLogger(), "fx-logger");

    static {
        loggerThread.setDaemon(true);
    }

    private AppLogger() {
    }

    @Override
    public void run() {
        running = true;
        // SimpleDateFormat is not thread-safe, but this instance is used only on the logger
        // thread.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        try {
            while (true) {
                String line = UrlPatterns.queue.take();
                Context context = ApplicationLoader.appContext;
                // Lines taken before the application context exists are dropped, not put back in
                // the queue.
                if (context == null) continue;
                // Opening in append mode for each line means every line is closed and flushed
                // before the next take.
                try (Writer out = new FileWriter(new File(context.getFilesDir(), "app.log"), true)) {
                    out.write(time.format(new Date()) + " " + line + "\n");
                } catch (IOException ignored) {
                    // A line that cannot be written is dropped; the app goes on.
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is the only way out of the loop.
            running = false;
        }
    }
}
