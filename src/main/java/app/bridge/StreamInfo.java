/*
 * An immutable result of resolving a channel: the playable URL, its display title, the user agent
 * to request it with, and a flag that forces the TS extractor.
 */
package app.bridge;

/**
 * A channel as the Ostora backend resolves it (OstoraResolver).
 */
public final class StreamInfo {
    public final String url;
    public final String title;
    public final String userAgent;
    public final boolean forceTsExtractor;

    public StreamInfo(String url, String title, String userAgent, boolean forceTsExtractor) {
        this.url = url;
        this.title = title;
        this.userAgent = userAgent;
        this.forceTsExtractor = forceTsExtractor;
    }
}
