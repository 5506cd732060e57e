/*
 * Resolves a category and channel to a StreamInfo with one blocking HTTP call. On Android it
 * therefore has to run off the main thread.
 */
package app.bridge;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The client of the Ostora backend, which resolves a category and channel id to the channel's
 * current stream. One GET baseUrl/resolve?cat=..&channel=.. answers
 * {"url", "title", "userAgent", "forceTsExtractor"}.
 */
public final class OstoraResolver {
    /**
     * The backend's address: the system property "ostora.base.url", else the local stand-in
     * (stubs/ostora/OstoraServer.java) on its default port. Tests set it directly.
     */
    public static String baseUrl = System.getProperty("ostora.base.url", "http://127.0.0.1:8077");

    /**
     * One shared client serves all calls and reuses its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private OstoraResolver() {
    }

    /**
     * Throws on a network error, a non-2xx reply, a reply that is not a JSON object, or one
     * without a url.
     */
    public static StreamInfo resolve(String catId, String channelId) throws Exception {
        // HttpUrl.get throws IllegalArgumentException when baseUrl is not an http or https URL.
        // The builder encodes the query, so cat "a b" is sent as cat=a%20b.
        HttpUrl url = HttpUrl.get(baseUrl).newBuilder()
                .addPathSegment("resolve")
                .addQueryParameter("cat", catId)
                .addQueryParameter("channel", channelId)
                .build();
        String body;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Ostora resolve: HTTP " + response.code());
            }
            // string() reads the whole body, and the try block closes the response on every path.
            body = response.body().string();
        }
        // A body that is not a JSON object throws JSONException to the caller.
        JSONObject json = new JSONObject(body);
        // isNull is true for a missing key and for an explicit JSON null alike.
        if (json.isNull("url")) {
            throw new IOException("Ostora resolve: no url for " + catId + "/" + channelId);
        }
        // A missing title or userAgent becomes the empty string, and forceTsExtractor defaults to
        // false.
        return new StreamInfo(json.getString("url"), json.optString("title", ""),
                json.optString("userAgent", ""), json.optBoolean("forceTsExtractor", false));
    }
}
