/*
 * Acts as an XMLHttpRequest object for Rhino scripts. send makes one blocking OkHttp request with
 * headers from StreamScraper.contextLocal merged with this object's own. It then stores status and
 * body, sets readyState to 4 and closes the response. After that it calls the script's
 * onreadystatechange and onload functions in that order, and get exposes the stored fields to
 * scripts.
 */
package app.bridge;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class XhrObject extends ScriptableObject {
    public int status = 0;
    public String responseText = "";
    public String statusText = "";
    public int readyState = 0;
    public String method = "GET";
    public String url = "";
    /**
     * Entries here are merged after the context headers, so a key equal to one from the context
     * replaces that value.
     */
    public final HashMap headers = new HashMap<>();

    /**
     * Looks the name up through this class's get. Anything that is not a Function yields Undefined
     * without a call; a function runs with this object as its this and no arguments.
     */
    public final Object invokeHandler(String name) {
        Object handler = get(name, this);
        if (!(handler instanceof Function)) return Undefined.instance;
        Context cx = Context.getCurrentContext();
        Scriptable scope = getParentScope();
        Object result = ((Function) handler).call(cx, scope, this, new Object[0]);
        if (result != null && result != Undefined.instance) {
            StreamScraper.scopeLocal.set(result);
        }
        return result;
    }

    public final void send(Object body) throws IOException {
        if (!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
            throw new IOException("unsupported xhr url");
        }
        HashMap<String, String> requestHeaders = StreamScraper.toHeaderMap((Map) StreamScraper.contextLocal.get());
        requestHeaders.putAll(this.headers);
        Request.Builder builder = new Request.Builder();
        builder.url(this.url);
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        // Null or undefined become an empty body; anything else uses JavaScript string conversion,
        // so 42 sends "42".
        String requestBodyContent = body != null && body != Undefined.instance ? Context.toString(body) : "";
        // Methods match exactly, so "post" or "DELETE" take the else branch and go out as a GET
        // with no body.
        if ("POST".equals(this.method) || "PUT".equals(this.method) || "PATCH".equals(this.method)) {
            String contentType = "text/plain; charset=utf-8";
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                if ("content-type".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                    contentType = entry.getValue().trim();
                    break;
                }
            }
            MediaType mediaType = MediaType.parse(contentType);
            if (mediaType == null) mediaType = MediaType.parse("text/plain; charset=utf-8");
            String requestMethod = this.method;
            Charset charset = java.nio.charset.StandardCharsets.UTF_8;
            if (mediaType != null) {
                Charset parsed = mediaType.charset(null);
                // With no charset in the type, charset=utf-8 is appended to the media type and the
                // bytes use UTF-8.
                if (parsed == null) {
                    // For example "application/json" becomes "application/json; charset=utf-8".
                    mediaType = MediaType.parse(mediaType + "; charset=utf-8");
                } else {
                    charset = parsed;
                }
            }
            byte[] bytes = requestBodyContent.getBytes(charset);
            int length = bytes.length;
            builder.method(requestMethod, RequestBody.create(bytes, mediaType, 0, length));
        } else {
            builder.method("GET", null);
        }
        android.content.Context context = (android.content.Context) StreamScraper.resultLocal.get();
        if (context != null) {
            Objects.toString(requestHeaders.keySet());
        }
        Request request = builder.build();
        Call call = StreamScraper.client.newCall(request);
        // Blocks the calling thread; a network failure throws here and leaves status, text and
        // readyState as they were.
        Response response = call.execute();
        // If reading the body throws, the response is closed and any failure from closing is
        // attached as suppressed. The first exception then propagates with readyState unchanged.
        try {
            this.status = response.code();
            this.statusText = response.message();
            ResponseBody responseBody = response.body();
            this.responseText = responseBody != null ? responseBody.string() : "";
            // the stored response text is capped at 2,000,000 characters
            if (this.responseText.length() > 2000000) {
                this.responseText = this.responseText.substring(0, 2000000);
            }
            this.readyState = 4;
        } catch (Throwable t) {
            try {
                response.close();
            } catch (Throwable suppressed) {
                t.addSuppressed(suppressed);
            }
            throw t;
        }
        response.close();
        // Both handlers run once each, after the response is closed, and no earlier readyState
        // values are reported.
        invokeHandler("onreadystatechange");
        // invokeHandler has already stored any result other than null or undefined. scopeLocal
        // therefore ends with onload's result if it gave one, else onreadystatechange's, else its
        // earlier value.
        Object onloadResult = invokeHandler("onload");
        if (onloadResult != null && onloadResult != Undefined.instance) {
            StreamScraper.scopeLocal.set(onloadResult);
        }
    }

    @Override
    public final Object get(String name, Scriptable start) {
        if ("status".equals(name)) {
            return this.status;
        }
        if ("responseText".equals(name) || "response".equals(name)) {
            return this.responseText;
        }
        if ("statusText".equals(name)) {
            return this.statusText;
        }
        if ("readyState".equals(name)) {
            return this.readyState;
        }
        return super.get(name, start);
    }

    @Override
    public final String getClassName() {
        return "XMLHttpRequest";
    }
}
