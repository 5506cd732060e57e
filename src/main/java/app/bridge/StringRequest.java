/*
 * Decodes a network response body into a String using the charset named in its Content-Type
 * header, and returns it together with cache metadata parsed from the headers. notifyListener
 * later delivers a string to the response listener, and subclasses supply the rest of the request.
 */
package app.bridge;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class StringRequest extends Request {

    /**
     * Guards reads of the listener; the listener itself is called outside the lock.
     */
    private final Object lock = new Object();
    private final ResponseListener listener;

    public StringRequest(int method, String url, ResponseListener listener, ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = listener;
    }

    @Override
    public final Response2 parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // محاولة فك ترميز البيانات باستخدام الترميز المحدد في الاستجابة
            byte[] data = response.data;
            Map<String, String> headers = response.headers;
            String charset = null;

            if (headers != null) {
                String contentType = headers.get("Content-Type");
                if (contentType != null) {
                    // The first segment is the media type, so parameters start at index 1. For
                    // example, "text/html; charset=UTF-8" splits, trims and yields charset
                    // "UTF-8", while a key spelled "Charset" does not match.
                    String[] contentTypeParsed = contentType.split(";", 0);
                    for (int i = 1; i < contentTypeParsed.length; i++) {
                        String[] keyValue = contentTypeParsed[i].trim().split("=", 0);
                        if (keyValue.length == 2 && keyValue[0].equals("charset")) {
                            charset = keyValue[1];
                            break;
                        }
                    }
                }
            }

            // With no header or no charset parameter, the body is decoded as ISO-8859-1.
            if (charset == null) charset = "ISO-8859-1"; // قيمة افتراضية

            // An unknown charset name throws UnsupportedEncodingException, and the catch below
            // decodes with the platform default charset instead.
            parsed = new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            // فك الترميز باستخدام الترميز الافتراضي إذا حدث خطأ
            byte[] data = response.data;
            parsed = new String(data);
        }

        // Cache headers are parsed from the same response whichever decoding branch ran.
        CacheEntry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return new Response2(parsed, cacheEntry);
    }

    public void notifyListener(String response) {
        ResponseListener myListener;
        synchronized (this.lock) {
            myListener = this.listener;
        }
        // The callback runs after the lock is released.
        myListener.onResponse(response);
    }
}
