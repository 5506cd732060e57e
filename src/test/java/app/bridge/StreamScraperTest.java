/*
 * Runs a loopback HTTP server that acts as a page, a token API and a source API. It feeds
 * StreamScraper.fetchStream a getLink script that decodes the page's id with atob, posts for a
 * token, asks for the source with XMLHttpRequest and returns it through setTimeout. The handler
 * records each request per path so the test can check which headers and bodies the scraper's
 * fetches carried. A second test checks that a 404 page and an endless script both fail.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class StreamScraperTest {
    private HttpServer server;
    private String base;
    /** What the server saw, per path: method, body and the headers the test looks at. */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // toString keeps the query, so the source call is recorded under /api/source?id=ch7.
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A later request to the same path overwrites the entry, and absent headers show as
            // the text null.
            seen.put(path, exchange.getRequestMethod() + " " + body + " | ua=" + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " referer=" + exchange.getRequestHeaders().getFirst("Referer") + " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " token=" + exchange.getRequestHeaders().getFirst("X-Token"));
            String reply;
            int code = 200;
            if (path.equals("/page")) {
                // The data-id holds ch7 in Base64, for the script's atob.
                reply = "<div id=\"player\" data-id=\"" + Base64.getEncoder().encodeToString("ch7".getBytes()) + "\"></div>";
            } else if (path.equals("/api/token")) {
                // The token depends only on the body length: {"id":"ch7"} is 12 chars, which gives
                // tok-12.
                reply = "tok-" + body.length();
            } else if (path.equals("/api/source?id=ch7")) {
                // The file field holds the stream URL in Base64, which decodes to
                // base/live/ch7.m3u8.
                reply = "{\"file\":\"" + Base64.getEncoder().encodeToString((base + "/live/ch7.m3u8").getBytes()) + "\"}";
            } else if (path.equals("/loop")) {
                reply = "<p>no player here</p>";
            } else {
                // Any other path, such as /gone, answers 404.
                code = 404;
                reply = "not found";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The headers as Media3PlayerActivity builds them before it calls fetchStream. */
    private static HashMap<String, String> playerHeaders() {
        // Starts from an empty map converted by toHeaderMap, then adds the two headers the server
        // expects to see on every request.
        HashMap<String, String> headers = StreamScraper.toHeaderMap(new HashMap<>());
        StreamScraper.putHeader(headers, "User-Agent", "FXTest/1.0");
        StreamScraper.putHeader(headers, "Referer", "http://ref.test/");
        return headers;
    }

    @Test
    public void fetchStreamRunsTheScriptOnThePageWithXhrAndAtob() throws Exception {
        // A script that names XMLHttpRequest gets (pageUrl) first; it answers nothing without the
        // html, and the next attempt passes (pageUrl, html).
        String script = "function getLink(pageUrl, html) {\n"
                + "  if (!html) return null;\n"
                + "  var base = pageUrl.replace(/\\/page$/, '');\n"
                + "  var id = atob(/data-id=\"([^\"]+)\"/.exec(html)[1]);\n"
                + "  var post = new XMLHttpRequest();\n"
                + "  post.open('POST', base + '/api/token');\n"
                + "  post.setRequestHeader('Content-Type', 'application/json');\n"
                + "  post.send(JSON.stringify({id: id}));\n"
                + "  var xhr = new XMLHttpRequest(), found;\n"
                + "  xhr.open('get', base + '/api/source?id=' + id);\n"
                + "  xhr.setRequestHeader('X-Token', post.responseText);\n"
                + "  xhr.onload = function () { setTimeout(function (u) { found = u; }, 50, atob(JSON.parse(xhr.responseText).file)); };\n"
                + "  xhr.send();\n"
                + "  return {url: found, headers: {Referer: pageUrl, 'X-Token': post.responseText}};\n"
                + "}";

        // fetchStream loads the page with the player headers and runs getLink on it; the result
        // carries the stream url and the merged headers.
        ScrapeResult result = StreamScraper.fetchStream(RuntimeEnvironment.getApplication(), base + "/page", script, playerHeaders());

        assertEquals(base + "/live/ch7.m3u8", result.url);
        // User-Agent comes from the player headers, while Referer and X-Token come from the
        // headers the script returned.
        assertEquals("FXTest/1.0", result.headers.get("User-Agent"));
        assertEquals(base + "/page", result.headers.get("Referer"));
        assertEquals("tok-12", result.headers.get("X-Token"));
        // The page and both XHRs carry the player's headers; the POST its body and a charset.
        assertEquals("GET  | ua=FXTest/1.0 referer=http://ref.test/ type=null token=null", seen.get("/page"));
        assertEquals("POST {\"id\":\"ch7\"} | ua=FXTest/1.0 referer=http://ref.test/ type=application/json; charset=utf-8 token=null",
                seen.get("/api/token"));
        // token=tok-12 here shows that post.responseText already held the token reply when the
        // script read it right after send.
        assertEquals("GET  | ua=FXTest/1.0 referer=http://ref.test/ type=null token=tok-12", seen.get("/api/source?id=ch7"));
    }

    @Test
    public void failedPageAndEndlessScriptThrow() throws Exception {
        try {
            // The page answers 404, so fetchStream throws an IOException that names the status.
            StreamScraper.fetchStream(RuntimeEnvironment.getApplication(), base + "/gone", "function getLink(h) { return 'http://x.test/a.m3u8'; }", playerHeaders());
            fail("a 404 page must not be scraped");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
        }
        // The script deadline (12 s) stops the loop before runScript gives up waiting (14.5 s).
        long start = System.currentTimeMillis();
        try {
            // getLink loops forever, while the page itself loads normally.
            StreamScraper.fetchStream(RuntimeEnvironment.getApplication(), base + "/loop", "function getLink(h) { while (true) {} }", playerHeaders());
            fail("an endless script must fail");
        } catch (ExecutionException expected) {
            // The endless loop surfaces as an ExecutionException whose cause is an Error.
            assertTrue(expected.getCause() instanceof Error);
        }
        assertTrue(System.currentTimeMillis() - start < 14000);
    }
}
