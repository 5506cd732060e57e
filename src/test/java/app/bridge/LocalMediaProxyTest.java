package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import relay.PacketRelay;

/** The local media proxy with a turbo:// channel, its relay stand-in and an origin HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaProxyTest {
    /**
     * The 1.5 s minBufferTime and the single relative segment URL let the test see the proxy raise
     * the buffer to 6.0 s and add a BaseURL.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n<MPD type=\"static\" minBufferTime=\"PT1.5S\">\n"
            + "  <Period><AdaptationSet><Representation id=\"v\" bandwidth=\"1\">"
            + "<SegmentList><SegmentURL media=\"seg/1.m4s\"/></SegmentList></Representation></AdaptationSet></Period>\n</MPD>\n";
    /**
     * This is 24 bytes, matching the Content-Length the HEAD check expects; bytes 4 to 7 read styp
     * and the last four read moof, which the range checks use.
     */
    static final byte[] SEGMENT = {0, 0, 0, 16, 's', 't', 'y', 'p', 'm', 's', 'd', 'h', 0, 0, 0, 0, 0, 0, 0, 8, 'm', 'o', 'o', 'f'};

    private HttpServer origin;
    private PacketRelay relay;
    /**
     * The origin's handler threads add to this list while the test thread reads it.
     */
    private final List<String> originRequests = new CopyOnWriteArrayList<>();
    private String source;

    @Before
    public void startOriginAndRelay() throws Exception {
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            originRequests.add(path);
            byte[] body = path.equals("/live/manifest.mpd") ? MPD.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/live/seg/1.m4s") ? SEGMENT : null;
            // Unknown paths get a 404 with a length of -1, which tells HttpServer to send no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        relay = PacketRelay.start(0);
        // relayAddress is static, so this points every ChannelRouter user in the run at this
        // relay.
        ChannelRouter.relayAddress = "127.0.0.1:" + relay.getPort();
        source = "http://127.0.0.1:" + origin.getAddress().getPort() + "/live/manifest.mpd";
    }

    @After
    public void stop() throws Exception {
        origin.stop(0);
        relay.stop();
    }

    /** Sends raw request text to the proxy and returns everything it answers before closing. */
    static byte[] exchange(int port, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // transferTo reads until the proxy closes the connection, so every request here
            // depends on the proxy closing after its answer.
            in.transferTo(answer);
            return answer.toByteArray();
        }
    }

    static String head(byte[] answer) {
        String text = new String(answer, StandardCharsets.ISO_8859_1);
        // The cut keeps the CRLF that ends the last header, so contains checks with a trailing
        // \r\n also match that line.
        return text.substring(0, text.indexOf("\r\n\r\n") + 2);
    }

    static byte[] body(byte[] answer) {
        // Skips the four bytes of the blank line. ISO-8859-1 maps each byte to one char, so the
        // char index is also the byte index.
        int start = new String(answer, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
        return Arrays.copyOfRange(answer, start, answer.length);
    }

    @Test
    public void turboManifestIsRewrittenAndItsSegmentComesThroughTheRelay() throws Exception {
        LocalMediaProxy proxy = LocalMediaProxy.getInstance(RuntimeEnvironment.getApplication());
        String url = proxy.getProxyUrl("turbo://" + source);
        // The proxy URL is loopback, followed by a 12-character lowercase hex token and index.mpd.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{12}/index\\.mpd"));
        assertEquals(url, proxy.getProxyUrl("turbo://" + source));
        URI uri = URI.create(url);
        String base = url.substring(0, url.length() - "index.mpd".length());

        byte[] manifest = exchange(uri.getPort(), "GET " + uri.getPath() + " HTTP/1.1\r\nHost: x\r\n\r\n");
        assertTrue(head(manifest), head(manifest).startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(head(manifest).contains("Content-Type: application/dash+xml\r\n"));
        String mpd = new String(body(manifest), StandardCharsets.UTF_8);
        assertTrue(mpd, mpd.startsWith("<?xml") && mpd.contains("minBufferTime=\"PT6.0S\""));
        // The BaseURL sits just before Period and points at the proxy, so the player resolves
        // seg/1.m4s through the proxy.
        assertTrue(mpd, mpd.contains("<BaseURL>" + base + "</BaseURL>\n  <Period>"));

        byte[] segment = exchange(uri.getPort(), "GET " + URI.create(base).getPath() + "seg/1.m4s HTTP/1.1\r\n\r\n");
        assertTrue(head(segment), head(segment).startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(head(segment).contains("Content-Type: video/mp4\r\n"));
        assertArrayEquals(SEGMENT, body(segment));
        // The origin saw each path exactly once, with the manifest first and then the segment.
        assertEquals(List.of("/live/manifest.mpd", "/live/seg/1.m4s"), originRequests);
    }

    @Test
    public void requestRules() throws Exception {
        LocalMediaProxy proxy = LocalMediaProxy.getInstance(RuntimeEnvironment.getApplication());
        URI uri = URI.create(proxy.getProxyUrl("turbo://" + source));
        int port = uri.getPort();
        // The path starts with a slash, so index 1 of the split is the token.
        String token = uri.getPath().split("/")[1];
        String segment = "/" + token + "/seg/1.m4s";

        assertTrue(head(exchange(port, "HELLO\r\n\r\n")).startsWith("HTTP/1.1 400 "));
        // A token that the proxy did not hand out gives 404.
        assertTrue(head(exchange(port, "GET /0123456789ab/index.mpd HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 404 "));
        assertTrue(head(exchange(port, "POST " + segment + " HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 405 "));
        byte[] options = exchange(port, "OPTIONS " + segment + " HTTP/1.1\r\n\r\n");
        assertTrue(head(options), head(options).startsWith("HTTP/1.1 204 ") && head(options).contains("Access-Control-Allow-Origin: *"));

        byte[] headOnly = exchange(port, "HEAD " + segment + " HTTP/1.1\r\n\r\n");
        assertTrue(head(headOnly), head(headOnly).startsWith("HTTP/1.1 200 ") && head(headOnly).contains("Content-Length: 24\r\n"));
        assertEquals(0, body(headOnly).length);

        // The header name is in capitals, so the proxy must match it without regard to case.
        // bytes=4-7 is inclusive, which makes 4 bytes.
        byte[] range = exchange(port, "GET " + segment + " HTTP/1.1\r\nRANGE: bytes=4-7\r\n\r\n");
        assertTrue(head(range), head(range).startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(head(range).contains("Content-Range: bytes 4-7/24\r\n") && head(range).contains("Content-Length: 4\r\n"));
        assertEquals("styp", new String(body(range), StandardCharsets.ISO_8859_1));
        // A suffix range of -4 asks for the last four bytes, 20 to 23.
        byte[] suffix = exchange(port, "GET " + segment + " HTTP/1.1\r\nRange: bytes=-4\r\n\r\n");
        assertEquals("moof", new String(body(suffix), StandardCharsets.ISO_8859_1));

        // The origin has no such segment; the relay answers nothing and the proxy reports 502.
        assertTrue(head(exchange(port, "GET /" + token + "/seg/2.m4s HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 502 "));
    }
}
