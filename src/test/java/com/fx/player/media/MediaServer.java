/*
 * Tests register byte bodies by request path, often through serveHls, point a player at url(path),
 * then inspect paths, headers and peers, which the server's own threads record for each request.
 * runUntil and awaitReady advance Robolectric's main looper in step with real sleeps, so the
 * player's loader threads can reach the server. tsSegment assembles a segment from writeSection
 * and writePacket, which each emit whole 188-byte packets. The server runs from construction until
 * close.
 */
package com.fx.player.media;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.media3.common.Player;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server for the player tests, on both address families: serves fixed bodies by path and
 * keeps each request's headers and peer. Also writes the media: an HLS playlist of MPEG-TS segments,
 * each PAT, PMT and one PES of ADTS AAC frames (never decoded: Robolectric has no decoder).
 */
final class MediaServer implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    final HttpServer server;
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path, so a repeated request keeps only its latest headers.
     */
    final Map<String, Headers> headers = new ConcurrentHashMap<>();
    /** The address each request came from, in order. */
    final List<InetAddress> peers = new CopyOnWriteArrayList<>();

    MediaServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            peers.add(exchange.getRemoteAddress().getAddress());
            headers.put(path, exchange.getRequestHeaders());
            byte[] body = bodies.get(path);
            // A length of -1 means no body, so a path missing from bodies gets an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves an HLS stream of two TS segments (frames AAC frames each) named seg0/seg1 + suffix. */
    void serveHls(String playlistPath, String segmentSuffix, int frames) {
        // Keeps the trailing slash: "/live/index.m3u8" gives "/live/", where the playlist's
        // relative segment names resolve.
        String dir = playlistPath.substring(0, playlistPath.lastIndexOf('/') + 1);
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < 2; i++) {
            // Duration is frames × 1024 samples at 44.1 kHz: 43 frames give 44032 / 44100, about
            // 0.998 s, within the one-second target.
            playlist.append("#EXTINF:").append(frames * 1024 / 44100.0).append(",\nseg").append(i).append(segmentSuffix).append('\n');
            bodies.put(dir + "seg" + i + segmentSuffix, tsSegment(i, frames));
        }
        // ENDLIST marks the playlist complete, so it is not reloaded as live.
        bodies.put(playlistPath, playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper (and real time for the loader threads) until done, for at most 3000 rounds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Covers at most 30 s of looper time in 10 ms steps plus 6 s of sleep; reaching the limit
        // returns quietly, so callers assert the outcome themselves.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Runs until the player has been READY (it may have played on since); fails on an error. */
    static void awaitReady(Player player) throws InterruptedException {
        // Seeded from the current state because a player that is already READY reports no further
        // change.
        AtomicBoolean ready = new AtomicBoolean(player.getPlaybackState() == Player.STATE_READY);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) ready.set(true);
            }
        });
        runUntil(() -> ready.get() || player.getPlayerError() != null);
        assertNull(player.getPlayerError());
        assertTrue("never READY, state " + player.getPlaybackState(), ready.get());
    }

    /** PAT, PMT and one PES of frames ADTS frames (1024 samples each), starting at index seconds. */
    static byte[] tsSegment(int index, int frames) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        // PAT: program 1 -> PMT on PID 0x1000. PMT: one ADTS AAC stream (type 0x0F) on PID 0x100.
        writeSection(ts, 0x0000, new byte[] {0x00, (byte) 0xB0, 13, 0x00, 0x01, (byte) 0xC1, 0, 0, 0x00, 0x01, (byte) 0xF0, 0x00});
        writeSection(ts, 0x1000, new byte[] {0x02, (byte) 0xB0, 18, 0x00, 0x01, (byte) 0xC1, 0, 0, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00,
                0x0F, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        // Uses a 90 kHz clock from 9000 (0.1 s): index 1 with 43 frames adds 43 × 1024 × 90000 /
        // 44100 = 89861 after integer division, giving 98861.
        long pts = 9000L + index * frames * 1024L * 90000L / 44100L;
        pes.write(new byte[] {0, 0, 1, (byte) 0xC0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1),
                (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1)}, 0, 14);
        for (int frame = 0; frame < frames; frame++) {
            // ADTS header: AAC LC, 44.1 kHz, 2 channels, 7 + 9 bytes.
            int length = 16;
            pes.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (length >> 11)), (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC, 0x21, 0, 0x49, (byte) 0x90, 0x02, 0x19, 0, 0x23, (byte) 0x80}, 0, 16);
        }
        byte[] payload = pes.toByteArray();
        // Counts the bytes after the length field, so the first six are excluded: 43 frames make
        // 14 + 688 = 702 bytes, length 696.
        int pesLength = payload.length - 6;
        payload[4] = (byte) (pesLength >> 8);
        payload[5] = (byte) pesLength;
        // 702 bytes become three full 184-byte payloads and one of 150 padded by 34 stuffing
        // bytes; only the first packet marks a unit start.
        for (int offset = 0, counter = 0; offset < payload.length; counter++) {
            int size = Math.min(184, payload.length - offset);
            writePacket(ts, 0x100, offset == 0, counter, payload, offset, size);
            offset += size;
        }
        return ts.toByteArray();
    }

    private static void writeSection(ByteArrayOutputStream ts, int pid, byte[] section) {
        // Index 0 stays zero as the pointer field; four bytes at the end take the CRC.
        byte[] withCrc = new byte[section.length + 5];
        System.arraycopy(section, 0, withCrc, 1, section.length);
        // MPEG-2 CRC-32: starts at all ones, shifts MSB-first, has no final inversion and covers
        // the section alone; a negative int means the top bit is about to leave.
        int crc = 0xFFFFFFFF;
        for (byte b : section) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) crc = (crc << 1) ^ (crc < 0 ? 0x04C11DB7 : 0);
        }
        for (int i = 0; i < 4; i++) withCrc[section.length + 1 + i] = (byte) (crc >> (24 - 8 * i));
        writePacket(ts, pid, true, 0, withCrc, 0, withCrc.length);
    }

    /** One 188-byte packet; a short payload is padded with an adaptation field of stuffing. */
    private static void writePacket(ByteArrayOutputStream ts, int pid, boolean start, int counter, byte[] data, int offset, int size) {
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        // 0x40 flags a unit start; the PID's top five bits share this byte.
        packet[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
        packet[2] = (byte) pid;
        int stuffing = 184 - size;
        // 0x30 adds an adaptation field before the payload, 0x10 is payload only; the counter
        // wraps at 16.
        packet[3] = (byte) ((stuffing > 0 ? 0x30 : 0x10) | (counter & 0x0F));
        if (stuffing > 0) {
            // The adaptation length excludes its own byte: one byte of stuffing is just that
            // length byte, while more adds a zero flags byte and then 0xFF fill.
            packet[4] = (byte) (stuffing - 1);
            if (stuffing > 1) packet[5] = 0;
            for (int i = 6; i < 4 + stuffing; i++) packet[i] = (byte) 0xFF;
        }
        System.arraycopy(data, offset, packet, 4 + stuffing, size);
        ts.write(packet, 0, 188);
    }
}
