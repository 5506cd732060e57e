/*
 * Runs an OstoraServer on a loopback port from a one-row tab-separated mapping file and points
 * OstoraResolver at it. The test expects resolving that row's keys to fail with an IOException
 * saying the reply had no url.
 */
package app.bridge;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ostora.OstoraServer;

@RunWith(RobolectricTestRunner.class)
public class OstoraResolverTest {
    private HttpServer server;

    @Before
    public void startBackend() throws IOException {
        Path mapping = Files.createTempFile("ostora", ".tsv");
        // One tab-separated row for news and ch2, with several of its fields left empty.
        Files.write(mapping, "news\tch2\t\tNews\t\tfalse\n".getBytes(StandardCharsets.UTF_8));
        server = OstoraServer.start(0, mapping);
        // baseUrl is a static field, set before each test to the port the backend chose.
        OstoraResolver.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    @Test
    public void replyWithoutUrlThrows() throws Exception {
        try {
            OstoraResolver.resolve("news", "ch2");
            fail("a reply without url must throw");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no url"));
        }
    }
}
