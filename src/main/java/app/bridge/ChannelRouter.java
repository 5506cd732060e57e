/*
 * Sends a channel's manifest and segment requests to the packet relay over one shared TCP
 * connection, matching each answer to its request by a one-byte queue number. load claims a queue,
 * writes its request under the object lock, then blocks on that queue until the dispatcher
 * delivers the answer read by the reader thread, or the wait times out. connect reopens the
 * connection on demand, so a dropped relay fails only the requests in flight. prefetch also starts
 * the route refresh thread, once per router.
 */
package app.bridge;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client of the packet relay behind one turbo:// channel. All requests of a channel share
 * one TCP connection to the relay; each waits on its own queue for the answer, which the reader
 * thread hands over through MultiDispatcher.dispatchPacket.
 *
 * <p>A packet, both ways: bytes 0-7 are LocalMediaProxy.keyBytes, bytes 8-11 the big-endian
 * length of what follows the 13-byte header, byte 12 the queue, then "key=value&amp;..." text. A
 * request's text is "path=...&amp;channel=..." (URL-encoded); an answer's is "Content-Length=N&amp;"
 * followed by the N payload bytes, or "Content-Length=0&amp;" when the relay has nothing.
 */
public final class ChannelRouter {
    /** The relay's host:port: the system property "turbo.relay", else the local stand-in's default port. */
    public static String relayAddress = System.getProperty("turbo.relay", "127.0.0.1:8078");

    /**
     * 8 key bytes, 4 length bytes and 1 queue byte.
     */
    static final int HEADER_BYTES = 13;
    static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * The longest one load waits for its answer, counted separately from the connect timeout.
     */
    static final long LOAD_TIMEOUT_MS = 15000L;

    public final String channelId;
    /**
     * Volatile so the refresh thread sees the value prefetch writes; nothing in this class sets it
     * back to false.
     */
    public volatile boolean enabled;
    /**
     * Maps a queue number to the waiting request's queue. It is concurrent because several loading
     * threads add and remove entries at the same time.
     */
    public final ConcurrentHashMap<Integer, LinkedBlockingQueue<byte[]>> queues = new ConcurrentHashMap<>();
    private final AtomicInteger nextQueue = new AtomicInteger();
    private final MultiDispatcher dispatcher = new MultiDispatcher(this, 0);
    /**
     * Guarded by the object lock: socket and out are read and replaced only inside the
     * synchronized connect, send and close.
     */
    private Socket socket;
    private OutputStream out;
    private ProxyWatch watch;

    public ChannelRouter(Context context, String channelId) {
        this.channelId = channelId;
    }

    /** Opens the relay connection ahead of the first request and starts the route refresh once. */
    public void prefetch() throws IOException {
        connect();
        synchronized (this) {
            if (watch == null) {
                enabled = true;
                watch = new ProxyWatch();
                Thread refresh = new Thread(new DispatchTask(this, 25, watch), "route-refresh");
                refresh.setDaemon(true);
                refresh.start();
            }
        }
    }

    /**
     * Asks the relay for "turbo://&lt;channel&gt;" (the manifest) or "/live/&lt;rest&gt;" (a segment)
     * and returns the payload, cut to its XML or MP4 start. Throws when the relay has nothing, the
     * payload is neither, or no answer comes in time.
     */
    public byte[] load(String path) throws IOException {
        // The queue is registered before the request goes out, so even an instant answer has
        // somewhere to land.
        int queueIndex = claimQueue();
        LinkedBlockingQueue<byte[]> queue = queues.get(queueIndex);
        try {
            send(queueIndex, "path=" + encode(path) + "&channel=" + encode(channelId));
            // poll returns null once the 15 s timeout passes, and that null becomes an
            // IOException.
            byte[] packet = queue.poll(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (packet == null) throw new IOException("relay: no answer for " + path);
            int length = LocalMediaProxy.parseContentLength(packet);
            byte[] payload = LocalMediaProxy.stripToPayload(packet);
            // stripToPayload returns its input itself when it finds no XML or MP4 start.
            if (length <= 0 || payload == packet || payload.length < length) {
                throw new IOException("relay: nothing for " + path);
            }
            return payload.length == length ? payload : Arrays.copyOf(payload, length);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("relay: interrupted");
        } finally {
            // Runs on success, failure and timeout alike, so the queue number is free for a later
            // request.
            queues.remove(queueIndex);
        }
    }

    /**
     * Asks the relay to resolve the channel's route again: it fetches the source anew and keeps
     * the new location for the following segments.
     */
    public void reroute(String source) throws IOException {
        // The answer goes through load's checks and is then discarded; load's exceptions reach the
        // caller.
        load(source);
    }

    private int claimQueue() {
        // The counter is masked to 0-255 to fit the header's single queue byte, even after the int
        // overflows. The 257th claim gets number 0 again.
        int index = nextQueue.getAndIncrement() & 0xff;
        queues.put(index, new LinkedBlockingQueue<>());
        return index;
    }

    private synchronized void connect() throws IOException {
        // Keeps one live socket per router and replaces it only when it is closed or was never
        // opened.
        if (socket != null && !socket.isClosed()) return;
        int colon = relayAddress.lastIndexOf(':');
        Socket s = new Socket();
        s.connect(new InetSocketAddress(relayAddress.substring(0, colon), Integer.parseInt(relayAddress.substring(colon + 1))), CONNECT_TIMEOUT_MS);
        // Requests are small, and without no-delay Nagle's algorithm may hold one back while
        // waiting for more data.
        s.setTcpNoDelay(true);
        socket = s;
        out = s.getOutputStream();
        // The reader is bound to this socket rather than to the field. When an old reader exits
        // late, it closes only its own socket.
        Thread reader = new Thread(() -> readPackets(s), "route-relay-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Synchronized so two loads never interleave their bytes on the shared stream, and so connect
     * and the close after a failed write see the same socket.
     */
    private synchronized void send(int queueIndex, String text) throws IOException {
        connect();
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream(HEADER_BYTES + body.length);
        packet.write(LocalMediaProxy.keyBytes);
        // ByteBuffer writes big-endian, so a 30-byte body gives length bytes 00 00 00 1E and a
        // 43-byte packet.
        packet.write(ByteBuffer.allocate(4).putInt(body.length).array());
        // write(int) keeps only the low 8 bits, which is the claimed queue number.
        packet.write(queueIndex);
        packet.write(body);
        try {
            out.write(packet.toByteArray());
            out.flush();
        } catch (IOException e) {
            // Dropping the broken socket makes the next send reconnect.
            close(socket);
            throw e;
        }
    }

    /** Hands each answer to its queue until the relay closes the connection or breaks the framing. */
    private void readPackets(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[HEADER_BYTES];
            while (true) {
                in.readFully(header);
                int length = ByteBuffer.wrap(header, 8, 4).getInt();
                // A packet without the key prefix or with a negative length ends the loop, because
                // the position in the stream can no longer be trusted.
                if (!Arrays.equals(Arrays.copyOf(header, 8), LocalMediaProxy.keyBytes) || length < 0) {
                    break;
                }
                // The header is reused as the packet's first 13 bytes, so a length of 5 gives an
                // 18-byte packet.
                byte[] packet = Arrays.copyOf(header, HEADER_BYTES + length);
                in.readFully(packet, HEADER_BYTES, length);
                dispatcher.dispatchPacket(packet);
            }
        } catch (IOException ignored) {
            // the connection is gone; the next request opens a new one
        }
        // Reached after a break or any read error. The field is cleared only if it still holds
        // this socket, so a newer connection survives.
        close(s);
    }

    private synchronized void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
        if (socket == s) socket = null;
    }

    private static String encode(String value) {
        try {
            // Form encoding, so "/live/a b" becomes "%2Flive%2Fa+b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
