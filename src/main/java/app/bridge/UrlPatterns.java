/*
 * Holds the app's URL regular expression and a queue of log lines. logPlayback and logError only
 * format and enqueue, so they return at once on any thread. The lines are written later by the
 * logger thread that drains queue.
 */
package app.bridge;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * The app's log. Playback and error lines are queued here; AppLogger's thread writes them out.
 * The four pattern names are one URL pattern.
 */
public final class UrlPatterns {
    public static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);
    /**
     * The aliases point to the same Pattern object; they are not copies.
     */
    public static final Pattern PATTERN = URL_PATTERN;
    public static final Pattern pattern = URL_PATTERN;
    public static final Pattern URL = URL_PATTERN;

    /** Lines waiting for the logger thread. */
    public static final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

    private UrlPatterns() {
    }

    public static void logPlayback(Context context, String url, String userAgent, String referer, String origin,
                                   String cookie, Map<String, String> headers) {
        // Null arguments appear as "null", and the header map prints through its toString.
        queue.offer("PLAY " + url + " ua=" + userAgent + " referer=" + referer + " origin=" + origin
                + " cookie=" + cookie + " headers=" + headers);
    }

    /**
     * Queues the class names and messages of the whole cause chain and returns them, so that a
     * caller can look for an HTTP status in the causes.
     */
    public static String logError(Throwable error) {
        StringBuilder text = new StringBuilder();
        // Walks the cause chain from the outermost exception inward. A RuntimeException wrapping
        // an IOException gives "java.lang.RuntimeException: a <- java.io.IOException: b".
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (text.length() > 0) text.append(" <- ");
            text.append(cause.getClass().getName()).append(": ").append(cause.getMessage());
        }
        // The queue is unbounded, so offer never waits and never drops a line.
        queue.offer("ERROR " + text);
        return text.toString();
    }
}
