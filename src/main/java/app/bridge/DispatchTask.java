/*
 * Runs one deferred action chosen by the integer kind, casting target and payload to the types
 * that branch expects. Several kinds return at once. The others hand results to a Flutter
 * MethodChannel.Result (10–12), load local videos and post the reply through the activity's UI
 * thread (13), probe the first 8192 bytes of a stream URL (18), answer one HTTP request of the
 * local media proxy over an accepted socket (24), or reroute a channel every minute while a watch
 * stays active (25). Kinds 9 and 14 pass their objects to static methods on the activities.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.media3.exoplayer.source.preload.PreloadMediaSource;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.media3.ui.PlayerView;

import com.fx.player.media.MainActivity;
import com.fx.player.media.Media3PlayerActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Runnable that performs one of several deferred actions, selected by kind.
public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run; a value with no case of its own reaches default, which does
     * nothing.
     */
    public final int kind;
    /**
     * What target and payload hold depends on kind; a wrong type shows up only as a
     * ClassCastException inside run.
     */
    public final Object target;
    public final Object payload;

    /**
     * Argument order here is target, kind, payload, unlike the four-argument constructor below.
     */
    public DispatchTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // The first argument is not kept.
    public DispatchTask(Object owner, Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // The third argument is not kept.
    public DispatchTask(Object target, String payload, String extra) {
        // This constructor always selects kind 22.
        this.kind = 22;
        this.target = target;
        this.payload = payload;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                return;
            }
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4: {
                return;
            }
            case 5: {
                return;
            }
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                // Kind 9 needs a MainActivity as target and the pending Result as payload.
                MainActivity.runFetchLocalVideos((MainActivity) target, (MethodChannel.Result) payload);
                return;
            case 10: {
                final MethodChannel.Result result = (MethodChannel.Result) target;
                final String packageName = (String) payload;
                // Kind 10 takes the Result as target and sends the payload string back unchanged.
                result.success(packageName);
                return;
            }
            case 11: {
                final MethodChannel.Result result = (MethodChannel.Result) target;
                final Throwable error = (Throwable) payload;
                // The message may be null; no details object is sent.
                result.error("PUBLISH_ERROR", error.getMessage(), null);
                return;
            }
            case 12: {
                final MethodChannel.Result result = (MethodChannel.Result) target;
                final HashMap<String, String> reply = (HashMap<String, String>) payload;
                result.success(reply);
                return;
            }
            case 13: {
                // Kind 13 swaps the roles: the Activity is the target and the Result is the
                // payload.
                final MethodChannel.Result result = (MethodChannel.Result) payload;
                final Activity current = (Activity) target;
                try {
                    List<LocalVideo> videoList = AppConfig.loadLocalVideos(current);
                    ArrayList<java.util.Map<String, Object>> videoPayload = new ArrayList<>();
                    for (LocalVideo video : videoList) {
                        java.util.Map<String, Object> videoMap = new HashMap<>();
                        // Only duration, size and date reach the channel, one map per video in
                        // list order.
                        videoMap.put("duration", video.duration);
                        videoMap.put("size", video.size);
                        videoMap.put("date", video.date);
                        videoPayload.add(videoMap);
                    }
                    // Success and failure are both delivered through runOnUiThread; an exception
                    // from loading or from building the maps goes to the error runnable instead.
                    current.runOnUiThread(new ResultSuccessRunnable(result, videoPayload, 0));
                } catch (Exception e) {
                    current.runOnUiThread(new ResultErrorRunnable(result, e, 0));
                }
                return;
            }
            case 14: {
                Media3PlayerActivity.onOverlayLogoDecoded((Media3PlayerActivity) target, (Bitmap) payload);
                return;
            }
            case 15: {
                return;
            }
            case 16:
                return;
            case 17:
                return;
            case 18: { // probes the start of a stream URL with the given request headers
                // A null headers map throws when it is iterated, and like any other failure here
                // it is caught and logged below.
                final String streamUrl = (String) target;
                final Map<String, String> headers = (Map<String, String>) payload;
                HttpURLConnection conn = null;
                InputStream openStream = null;
                try {
                    conn = (HttpURLConnection) new URL(streamUrl).openConnection();
                    // Redirects are followed.
                    conn.setInstanceFollowRedirects(true);
                    // The connect and read limits are 9000 ms each, so one stalled step can take
                    // up to nine seconds.
                    conn.setConnectTimeout(9000);
                    conn.setReadTimeout(9000);
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    conn.setDoInput(true);

                    String uLower = streamUrl.toLowerCase(java.util.Locale.US);
                    // The header asks for bytes 0-8191 only on URLs whose lower-case form contains
                    // ".mp4" or "videoplayback"; the read below stops at 8192 bytes either way.
                    if (uLower.contains(".mp4") || uLower.contains("videoplayback")) {
                        conn.setRequestProperty("Range", "bytes=0-" + (8192 - 1));
                    }

                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        // Skips null entries, keys or values that are blank after trimming, and
                        // Host, Content-Length and Connection in any case. setRequestProperty
                        // replaces an earlier value, so a caller's own Range header overrides the
                        // one set above.
                        if (e.getKey() == null || e.getValue() == null) continue;
                        String k = e.getKey().trim();
                        String v = e.getValue().trim();
                        if (k.isEmpty() || v.isEmpty()) continue;
                        if ("Host".equalsIgnoreCase(k)
                                || "Content-Length".equalsIgnoreCase(k)
                                || "Connection".equalsIgnoreCase(k)) continue;
                        conn.setRequestProperty(k, v);
                    }

                    // This call sends the request; a connect timeout or DNS failure surfaces here
                    // and goes to the catch.
                    int code = conn.getResponseCode();

                    // For status 400 or above the error stream is read. It can be null, in which
                    // case nothing is read.
                    InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
                    openStream = is;

                    int totalRead = 0;

                    if (is != null) {
                        // The buffer is 4096 bytes, and each read asks for at most what is left of
                        // 8192: after 8000 bytes the next read asks for 192. The bytes are
                        // discarded and only the count is kept.
                        byte[] tmp = new byte[Math.min(8192, 4096)];
                        while (totalRead < 8192) {
                            int n = is.read(tmp, 0, Math.min(tmp.length, 8192 - totalRead));
                            if (n < 0) break;
                            totalRead += n;
                        }
                    }
                } catch (Throwable t) {
                    // Every failure, timeouts and malformed URLs included, is logged and not
                    // rethrown, so the caller gets no signal.
                    UrlPatterns.logError(t);
                } finally {
                    // The stream is closed before the disconnect, each in its own try, so a
                    // failure in one does not skip the other.
                    if (openStream != null) { try { openStream.close(); } catch (Throwable ignored) {} }
                    if (conn != null) {
                        try { conn.disconnect(); } catch (Throwable ignored) {}
                    }
                }
                return;
            }
            case 19: {
                return;
            }
            case 20:
                return;
            case 21: {
                return;
            }
            case 22: {
                return;
            }
            case 23:
                return;
            case 24: { // serves one request of the local media proxy
                // The payload is the accepted client socket and the target holds the proxy; the
                // finally block closes the socket on every path.
                final Socket socket = (Socket) payload;
                final ConfigHolder server = (ConfigHolder) target;
                LocalMediaProxy proxy = server.proxy;
                try {
                    HttpRequest req = ConfigHolder.readRequest(socket.getInputStream());
                    // An unreadable request gets 400.
                    if (req == null) { ConfigHolder.writeError(socket.getOutputStream(), 400, "Bad Request", "Invalid request"); return; }
                    if ("OPTIONS".equalsIgnoreCase(req.method)) {
                        // OPTIONS gets a 204 with an empty body and no extra headers.
                        ConfigHolder.writeResponse(socket.getOutputStream(), 204, "No Content", "text/plain", new byte[0], null, 0);
                        return;
                    }
                    // Only GET and HEAD go on; any other method gets 405.
                    if (!("GET".equalsIgnoreCase(req.method) || "HEAD".equalsIgnoreCase(req.method))) {
                        ConfigHolder.writeError(socket.getOutputStream(), 405, "Method Not Allowed", "Only GET supported");
                        return;
                    }

                    // A localhost origin is prefixed so Uri can separate the path from the query.
                    // Empty segments are dropped, so "/abc/" yields just ["abc"].
                    Uri uri = Uri.parse("http://127.0.0.1" + req.path);
                    List<String> seg = new ArrayList<>();
                    for (String s : uri.getPath().split("/")) if (!s.isEmpty()) seg.add(s);
                    if (seg.isEmpty()) { ConfigHolder.writeError(socket.getOutputStream(), 404, "Not Found", "Missing channel token"); return; }

                    // The first segment is the route token, looked up in proxy.originalUrls; an
                    // unknown token gets 404.
                    String token = seg.get(0);
                    String sourceUrl = (String) proxy.originalUrls.get(token);
                    if (sourceUrl == null) { ConfigHolder.writeError(socket.getOutputStream(), 404, "Not Found", "Unknown route token"); return; }

                    // The remainder is everything after the slash that follows the token:
                    // "/abc/seg/1.m4s" gives indexOf 4 and remain "seg/1.m4s". A lone token maps
                    // to "index.mpd".
                    String remain = seg.size() > 1 ? uri.getPath().substring(uri.getPath().indexOf('/', 1) + 1) : "index.mpd";
                    boolean isManifest = remain.isEmpty() || "index.mpd".equals(remain) || "manifest.mpd".equals(remain);
                    String query = uri.getEncodedQuery();
                    // A manifest loads from the scheme prefix plus the source URL; anything else
                    // loads from "/live/" plus the remainder and query, e.g.
                    // "/live/seg/1.m4s?t=5".
                    String proxyPath = isManifest
                            ? LocalMediaProxy.schemePrefix() + sourceUrl
                            : "/live/" + remain + (query != null && !query.isEmpty() ? "?" + query : "");

                    byte[] body = proxy.getRouter(sourceUrl).load(proxyPath);
                    if (isManifest) {
                        String base = "http://127.0.0.1:" + server.resource.getLocalPort() + "/" + token + "/";
                        body = LocalMediaProxy.rewriteManifest(proxy, body, base);
                    }

                    String contentType = ConfigHolder.contentType(remain, isManifest);
                    int status = 200;
                    String statusText = "OK";
                    // The header is looked up by the lower-case key "range".
                    String rangeHeader = req.headers.get("range");
                    // The range is checked against the full body length. For start 0 and end 99 on
                    // 1000 bytes, len is 100 and Content-Range reads "bytes 0-99/1000".
                    ByteRange range = ConfigHolder.parseRange(body.length, rangeHeader);
                    ConcurrentHashMap<String, String> extra = new ConcurrentHashMap<>();
                    if (range != null) {
                        status = 206; statusText = "Partial Content";
                        int len = range.end - range.start + 1;
                        byte[] partial = new byte[len];
                        System.arraycopy(body, range.start, partial, 0, len);
                        extra.put("Content-Range", "bytes " + range.start + "-" + range.end + "/" + body.length);
                        body = partial;
                    }

                    if ("HEAD".equalsIgnoreCase(req.method)) {
                        // HEAD sends the same status and headers with the length of the (possibly
                        // sliced) body, but no body bytes.
                        ConfigHolder.writeResponse(socket.getOutputStream(), status, statusText, contentType, new byte[0], extra, body.length);
                    } else {
                        ConfigHolder.writeResponse(socket.getOutputStream(), status, statusText, contentType, body, extra, body.length);
                    }
                } catch (SocketTimeoutException ignored) {
                    // the client stalled; nothing is answered
                } catch (Throwable t) {
                    try {
                        // Any other failure is answered with 502 and the exception message, or
                        // "Proxy error" when it has none. Writing may fail on a broken socket, and
                        // that failure is ignored.
                        ConfigHolder.writeError(socket.getOutputStream(), 502, "Bad Gateway", t.getMessage() != null ? t.getMessage() : "Proxy error");
                    } catch (Throwable ignored) {}
                } finally {
                    try { socket.close(); } catch (Throwable ignored) {}
                }
                return;
            }
            case 25: { // refreshes the route every minute while the watch is active
                // Kind 25 takes the router as target and the watch as payload. Both conditions are
                // checked before each sleep and again after the 60-second wait, so the loop stops
                // without rerouting once the watch ends or the router is disabled.
                ChannelRouter router = (ChannelRouter) target;
                ProxyWatch watch = (ProxyWatch) payload;
                while (!Thread.currentThread().isInterrupted() && watch.isActive()) {
                    try {
                        Thread.sleep(60000L);
                        if (!watch.isActive() || !router.enabled) {
                            return;
                        }

                        router.reroute(LocalMediaProxy.schemePrefix() + router.channelId);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag so the thread's owner can still see it.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Throwable error) {
                        // Any other failure cancels the watch, and no further refreshes happen.
                        watch.cancel();
                        return;
                    }
                }
                return;
            }
            case 26:
                return;
            case 27:
                return;
            case 28:
                return;
            default:
                return;
        }
    }
}
