/*
 * An immutable pair returned by a scrape. Both the URL and the header map are stored as passed,
 * without copying.
 */
package app.bridge;

import java.util.HashMap;

/**
 * What a scrape yields: the stream URL and the request headers to play it with.
 */
public final class ScrapeResult {
    public final String url;
    public final HashMap<String, String> headers;

    public ScrapeResult(String url, HashMap headers) {
        this.url = url;
        this.headers = headers;
    }
}
