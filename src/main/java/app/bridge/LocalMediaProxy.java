package app.bridge;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalMediaProxy {
    public static final byte[] keyBytes;
    public static volatile LocalMediaProxy instance;
    public final Context context;
    public final ExecutorService executor;
    public final ConcurrentHashMap handlers;
    public final Object lock;
    public final ConcurrentHashMap originalUrls;
    /**
     * Stays -1 until ensureServerStarted first binds a server; volatile so URL building on other
     * threads sees the bound port.
     */
    public volatile int port;
    public final ConcurrentHashMap proxyIds;
    /**
     * Volatile so that the unlocked fast-path check in ensureServerStarted sees a server published
     * under the lock.
     */
    public volatile ConfigHolder server;

    static {
        keyBytes = "3dc67bad".getBytes(StandardCharsets.UTF_8);
    }

    public LocalMediaProxy(final Context hostContext) {
        this.originalUrls = new ConcurrentHashMap();
        this.proxyIds = new ConcurrentHashMap();
        this.handlers = new ConcurrentHashMap();
        this.executor = Executors.newCachedThreadPool();
        this.lock = new Object();
        this.port = -1;
        // Keeps the application context rather than the caller's, because the singleton outlives
        // any short-lived context passed in.
        this.context = hostContext.getApplicationContext();
    }

    // Tunes the manifest's timing attributes and inserts a BaseURL before the first Period when none exists.
    public static byte[] rewriteManifest(final LocalMediaProxy proxy, final byte[] manifest, final String baseUrl) {
        proxy.getClass();
        final Charset utf_8 = StandardCharsets.UTF_8;
        // Forces fixed timing values: minBufferTime becomes 6 seconds, suggestedPresentationDelay
        // 10 seconds and minimumUpdatePeriod 2 seconds. Only values written as quoted PT durations
        // are matched.
        String text = new String(manifest, utf_8).replaceAll("minBufferTime=\"PT[^\"]*\"", "minBufferTime=\"PT6.0S\"").replaceAll("suggestedPresentationDelay=\"PT[^\"]*\"", "suggestedPresentationDelay=\"PT10S\"").replaceAll("minimumUpdatePeriod=\"PT[^\"]*\"", "minimumUpdatePeriod=\"PT2S\"");
        if (!text.contains("<BaseURL>") && !text.contains("<BaseURL ")) {
            final int index = text.indexOf("<Period");
            // index > 0 skips text that starts with <Period or lacks it; for a Period at offset
            // 120, the BaseURL line is spliced in just before offset 120.
            if (index > 0) {
                text = text.substring(0, index) + "  <BaseURL>" + baseUrl + "</BaseURL>\n  " + text.substring(index);
            }
        }
        return text.getBytes(utf_8);
    }

    public static int parseContentLength(final byte[] array) {
        try {
            // Skips the first 13 bytes and splits the rest on &; the first piece containing
            // Content-Length= wins, with 15 being that key's length. For a piece "Content-Length=
            // 512", the result is 512 after trimming. A missing key, a bad number or an array
            // shorter than 13 bytes yields 0.
            for (final String str : new String(array, 13, Math.max(0, array.length - 13), StandardCharsets.UTF_8).split("&")) {
                final int index = str.indexOf("Content-Length=");
                if (index >= 0) {
                    return Integer.parseInt(str.substring(index + 15).trim());
                }
            }
        }
        catch (final Throwable t) {}
        return 0;
    }

    // Drops leading bytes before an XML/MPD header or an MP4 box (the box size precedes its type).
    public static byte[] stripToPayload(final byte[] src) {
        if (src != null && src.length != 0) {
            // Text markers are searched across the whole array first, so an XML declaration
            // anywhere wins over any box pattern.
            for (final byte[] pattern : new byte[][] { "<?xml".getBytes(StandardCharsets.UTF_8), "<MPD".getBytes(StandardCharsets.UTF_8) }) {
                final int start = indexOfBytes(src, pattern);
                if (start >= 0) {
                    final int length = src.length - start;
                    final byte[] payload = new byte[length];
                    System.arraycopy(src, start, payload, 0, length);
                    return payload;
                }
            }
            for (final byte[] boxType : new byte[][] { { 102, 116, 121, 112 }, { 115, 116, 121, 112 }, { 109, 111, 111, 102 }, { 109, 111, 111, 118 } }) {
                final int typeIndex = indexOfBytes(src, boxType);
                // The 4-byte box size sits before the type, so a match below index 4 is skipped; a
                // type found at index 10 copies from index 6 to the end.
                if (typeIndex >= 4) {
                    final int start = typeIndex - 4;
                    final int length = src.length - start;
                    final byte[] payload = new byte[length];
                    System.arraycopy(src, start, payload, 0, length);
                    return payload;
                }
            }
            // With no marker found the input is returned unchanged, while null or empty input
            // gives a new empty array.
            return src;
        }
        return new byte[0];
    }

    public static String extractSourceUrl(final String str) {
        if (str != null && !str.isEmpty()) {
            // Three forms are accepted: the string itself carries the prefix; a parsed me_url
            // query parameter carries it; or a manual scan for me_url= finds it after parsing
            // throws or finds nothing usable.
            if (str.startsWith(schemePrefix())) {
                return str.substring(schemePrefix().length());
            }
            try {
                final String queryParameter = Uri.parse(str).getQueryParameter("me_url");
                if (queryParameter != null && queryParameter.startsWith(schemePrefix())) {
                    return queryParameter.substring(schemePrefix().length());
                }
            }
            catch (final Throwable t) {}
            final int index = str.indexOf("me_url=");
            if (index >= 0) {
                // 7 is the length of me_url=; the raw value is cut at the next parameter and
                // URL-decoded as UTF-8, and a decode failure keeps it raw.
                String value = str.substring(index + 7);
                final int end = value.indexOf(38);
                if (end >= 0) {
                    value = value.substring(0, end);
                }
                try {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
                }
                catch (final Throwable t2) {}
                if (value.startsWith(schemePrefix())) {
                    return value.substring(schemePrefix().length());
                }
            }
            return null;
        }
        return null;
    }

    public static LocalMediaProxy getInstance(final Context hostContext) {
        if (LocalMediaProxy.instance == null) {
            // Double-checked locking on the volatile instance, so concurrent first calls create
            // exactly one proxy.
            synchronized (LocalMediaProxy.class) {
                if (LocalMediaProxy.instance == null) {
                    LocalMediaProxy.instance = new LocalMediaProxy(hostContext);
                }
            }
        }
        return LocalMediaProxy.instance;
    }

    public static int indexOfBytes(final byte[] data, final byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; ++i) {
            for (int n = 0; n < pattern.length; ++n) {
                if (data[i + n] != pattern[n]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static String schemePrefix() {
        return new String(new char[] { 't', 'u', 'r', 'b', 'o', ':', '/', '/' });
    }

    public final void ensureServerStarted() throws IOException {
        // Unlocked fast path; the same test is repeated under the lock, so two callers cannot both
        // start a server.
        if (this.server != null && this.server.flag.get() && !this.server.resource.isClosed()) {
            return;
        }
        synchronized (this.lock) {
            if (this.server == null || !this.server.flag.get() || this.server.resource.isClosed()) {
                final ConfigHolder holder = new ConfigHolder(this);
                this.server = holder;
                // Daemon thread, so the accept loop does not keep the process alive; port is read
                // from the new server's resource after the thread starts.
                final Thread thread = new Thread(new CarouselTask(holder, 24), "route-http-accept");
                thread.setDaemon(true);
                thread.start();
                this.port = this.server.resource.getLocalPort();
            }
        }
    }

    public final ChannelRouter getRouter(final String sourceUrl) {
        ChannelRouter channelRouter;
        // get, then putIfAbsent: if two threads race, the loser discards its new router and
        // returns the stored one, so each source shares a single router.
        if ((channelRouter = (ChannelRouter) this.handlers.get(sourceUrl)) == null) {
            final ChannelRouter created = new ChannelRouter(this.context, sourceUrl);
            if ((channelRouter = (ChannelRouter) this.handlers.putIfAbsent(sourceUrl, created)) == null) {
                return created;
            }
        }
        return channelRouter;
    }

    public final void preload(final String s) {
        try {
            final String u = extractSourceUrl(s);
            if (u != null) {
                // An empty extracted source is ignored, and every failure, including server start,
                // is swallowed.
                if (u.isEmpty()) {
                    return;
                }
                this.ensureServerStarted();
                this.getRouter(u).prefetch();
            }
        }
        catch (final Throwable t) {}
    }

    public final String getProxyUrl(final String s) throws IOException {
        final String u = extractSourceUrl(s);
        if (u != null) {
            if (!u.isEmpty()) {
                this.ensureServerStarted();
                final String routeId = (String)this.proxyIds.computeIfAbsent(u, new ProxyIdFunction(this));
                this.originalUrls.put(routeId, u);
                this.getRouter(u).prefetch();
                return "http://127.0.0.1:" + this.port + "/" + routeId + "/index.mpd";
            }
        }
        // A null or empty extracted source ends here with an IOException.
        throw new IOException(StringUtil.concat("Invalid source: ", s));
    }
}
