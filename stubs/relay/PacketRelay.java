// Stand-in for the packet relay behind turbo:// channels (not rebuilt): a small TCP server on 127.0.0.1
// that answers ChannelRouter's packets by fetching from the channel's origin over HTTP(S). Run it on its
// own with `java stubs/relay/PacketRelay.java PORT` (the app's default is 8078), or call start() from a
// test (port 0 picks a free port).
//
// A packet, both ways: bytes 0-7 are the key "3dc67bad" (LocalMediaProxy.keyBytes; a connection that
// sends anything else is closed), bytes 8-11 the big-endian length of what follows the 13-byte header,
// byte 12 the queue (echoed in the answer), then "key=value&..." text.
//   request: path=<path>&channel=<channel id>, URL-encoded.
//   answer:  Content-Length=<N>& and the N bytes; Content-Length=0& when the origin fails or the path is
//            neither form below.
// The channel id is the http(s) URL of the channel's DASH manifest. "turbo://<id>" fetches the manifest
// (following redirects) and remembers where it ended up, the channel's route; "/live/<rest>" fetches
// <rest> resolved against that route (or against the id before any manifest was asked for).
// Requests on one connection are answered concurrently, each when its fetch ends.
package relay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PacketRelay {
    private static final byte[] KEY = "3dc67bad".getBytes(StandardCharsets.UTF_8);
    private static final String SCHEME = "turbo://";

    private final ServerSocket server;
    private final Map<String, String> routes = new ConcurrentHashMap<>();

    private PacketRelay(ServerSocket server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        PacketRelay relay = start(Integer.parseInt(args[0]));
        System.out.println("packet relay stand-in on 127.0.0.1:" + relay.getPort());
        // The accept thread is a daemon (so that tests end); on its own the relay runs until killed.
        Thread.currentThread().join();
    }

    public static PacketRelay start(int port) throws IOException {
        PacketRelay relay = new PacketRelay(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread accept = new Thread(relay::acceptLoop, "relay-accept");
        accept.setDaemon(true);
        accept.start();
        return relay;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread reader = new Thread(() -> serve(client), "relay-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[13];
            while (true) {
                in.readFully(header);
                int length = ByteBuffer.wrap(header, 8, 4).getInt();
                if (!Arrays.equals(Arrays.copyOf(header, 8), KEY) || length < 0 || length > 64 * 1024) return;
                byte[] text = new byte[length];
                in.readFully(text);
                int queue = header[12] & 0xff;
                Map<String, String> fields = parse(new String(text, StandardCharsets.UTF_8));
                Thread answer = new Thread(() -> answer(out, queue, fields), "relay-fetch");
                answer.setDaemon(true);
                answer.start();
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private void answer(OutputStream out, int queue, Map<String, String> fields) {
        String path = fields.getOrDefault("path", "");
        String channel = fields.getOrDefault("channel", "");
        byte[] payload = new byte[0];
        try {
            if (path.startsWith(SCHEME)) {
                HttpURLConnection connection = open(path.substring(SCHEME.length()));
                payload = read(connection);
                routes.put(channel, connection.getURL().toString());
            } else if (path.startsWith("/live/")) {
                String base = routes.getOrDefault(channel, channel);
                payload = read(open(URI.create(base).resolve(path.substring(6)).toString()));
            }
        } catch (IOException | IllegalArgumentException e) {
            payload = new byte[0];
        }
        byte[] text = ("Content-Length=" + payload.length + "&").getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(13 + text.length + payload.length);
        packet.put(KEY).putInt(text.length + payload.length).put((byte) queue).put(text).put(payload);
        synchronized (out) {
            try {
                out.write(packet.array());
                out.flush();
            } catch (IOException ignored) {
                // the client went away
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw new IOException("not http(s): " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        try {
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
