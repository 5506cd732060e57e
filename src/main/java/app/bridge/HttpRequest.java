/*
 * Holds the method, raw target and headers of one request as ConfigHolder.readRequest parsed them.
 * path keeps any query and is not decoded.
 */
package app.bridge;

import java.util.concurrent.ConcurrentHashMap;

/** One request read by the local media proxy; header names are lower case. */
public final class HttpRequest {
    public final String method;
    public final String path;
    public final ConcurrentHashMap<String, String> headers;

    public HttpRequest(String method, String path, ConcurrentHashMap<String, String> headers) {
        this.method = method;
        this.path = path;
        this.headers = headers;
    }
}
