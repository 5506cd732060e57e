/*
 * Owns one listening server of the local media proxy and the static helpers that read a request
 * and write an answer. The constructor binds the socket, and CarouselTask accepts on it while flag
 * is true. Each connection's work then reads with readRequest and answers through writeResponse or
 * writeError, with parseRange and contentType choosing the slice and the type.
 */
package app.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One run of the local media proxy's HTTP server: its listening socket on 127.0.0.1 (an ephemeral
 * port), the flag that keeps its accept loop going, and the HTTP/1.1 reading and writing that
 * DispatchTask kind 24 uses. Each connection serves one request and is then closed.
 */
public final class ConfigHolder {
    public final LocalMediaProxy proxy;
    /**
     * True from construction onward; CarouselTask clears it once the socket is found closed.
     */
    public final AtomicBoolean flag;
    public final ServerSocket resource;

    public ConfigHolder(LocalMediaProxy proxy) throws IOException {
        this.proxy = proxy;
        // Port 0 lets the system choose a free port, with up to 50 pending connections. Binding to
        // the loopback address means only connections from this device reach it.
        this.resource = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.flag = new AtomicBoolean(true);
    }

    /**
     * Reads the request line and headers. Returns null when the stream ends first or the request
     * line has no target.
     */
    public static HttpRequest readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        // matched counts how much of the blank-line terminator \r\n\r\n has been seen: an even
        // count expects \r and an odd count expects \n. A wrong byte resets the count to 1 if it
        // is \r, else to 0, so "\r\r\n\r\n" still ends on its last byte.
        while (matched < 4) {
            int b = in.read();
            // The stream ended before the blank line, so there is no request.
            if (b < 0) return null;
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        // Latin-1 maps each byte to one char, so no byte is lost. split drops the trailing empty
        // strings left by the terminator.
        String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
        // For example, "GET /live/x.m4s HTTP/1.1" gives method GET and the raw target /live/x.m4s,
        // with any query left in it and nothing decoded.
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length < 2) return null;
        ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines with no colon, or with the colon first, are skipped. A repeated header keeps
            // its last value.
            if (colon <= 0) continue;
            headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
        }
        return new HttpRequest(requestLine[0], requestLine[1], headers);
    }

    public static void writeError(OutputStream out, int status, String reason, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count, which can be larger than the message's character
        // count.
        writeResponse(out, status, reason, "text/plain; charset=utf-8", body, null, body.length);
    }

    /**
     * Writes the status line, the headers (with length as Content-Length, none for 204, CORS for
     * players in web views, and the extra headers) and the body.
     */
    public static void writeResponse(OutputStream out, int status, String reason, String contentType, byte[] body,
                                     Map<String, String> extra, int length) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        // A 204 answer carries no body, so it gets no length header.
        if (status != 204) head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        head.append("Access-Control-Allow-Origin: *\r\n");
        head.append("Connection: close\r\n");
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
        }
        head.append("\r\n");
        // The header text is written as ISO-8859-1, the same charset the request was read with.
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        // The whole body array is written, and length only sets the header, so the two must agree
        // for the client to read the answer correctly.
        out.write(body);
        out.flush();
    }

    public static String contentType(String path, boolean manifest) {
        // A manifest is always DASH XML, whatever its path.
        if (manifest) return "application/dash+xml";
        String lower = path.toLowerCase(Locale.US);
        // The check ignores case, so "SEG.M4S" gives video/mp4.
        if (lower.endsWith(".m4s") || lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    /**
     * One range of "bytes=a-b", "bytes=a-" or "bytes=-n", with the end clamped to the body. Returns
     * null, which serves the whole body, for no header, another unit, several ranges, or a range
     * outside the body.
     */
    public static ByteRange parseRange(int length, String header) {
        // No header, or an empty body, means the whole body is served.
        if (header == null || length <= 0) return null;
        String spec = header.trim().toLowerCase(Locale.US);
        // A multi-range request such as "bytes=0-9,20-29" gets the whole body.
        if (!spec.startsWith("bytes=") || spec.contains(",")) return null;
        spec = spec.substring(6).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            long start;
            long end;
            if (first.isEmpty()) {
                // Suffix form: with a length of 100, "bytes=-30" gives 70-99 and "bytes=-500"
                // gives 0-99.
                long suffix = Long.parseLong(last);
                if (suffix <= 0) return null;
                start = Math.max(0, length - suffix);
                end = length - 1;
            } else {
                start = Long.parseLong(first);
                // With a length of 100, "bytes=50-" gives 50-99 and "bytes=90-200" gives 90-99.
                end = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
            }
            // Rejects a start at or past the end, as in "bytes=100-" with a length of 100, and a
            // reversed range such as "bytes=9-5". Both bounds are now below length, so the int
            // casts are exact.
            if (start < 0 || start >= length || start > end) return null;
            return new ByteRange((int) start, (int) end);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
