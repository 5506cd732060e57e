/*
 * Builds and drives one ExoPlayer for an activity and its CustomPlayerView. Setters store the
 * title, headers, DRM choice, IP family and buffer profile. initializePlayerWithLicense or
 * initializePlayerWithClearKey then builds a media source from these values and prepares the
 * player, swapping in an event listener of a new generation. The loader methods switch the screen
 * between the initial spinner, the rebuffering overlay and the plain video. The activity forwards
 * its lifecycle to onResume, onPause, onDestroy and the picture-in-picture methods. A failed
 * workers.dev stream can be replayed with the other IP family, which lookup applies to every
 * connection.
 */
package com.fx.player.media;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Rational;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.ui.AspectRatioFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.bridge.PlayerEventListener;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * The ExoPlayer behind the player screens (Media3PlayerActivity, PlayerActivity) and its loading
 * UI in R.layout.player. Each initialize reads the headers and modes set before it; the player is
 * built once and reused, and rebuilt only when the buffer profile changed.
 */
@UnstableApi
public class Media3Helper {
    /**
     * Buffer profiles for buildLoadControl; PROFILE_DEFAULT keeps Media3's own durations.
     */
    private static final int PROFILE_DEFAULT = 0;
    private static final int PROFILE_RED = 1;
    private static final int PROFILE_SHORT = 2;
    /** Shares one connection pool and dispatcher among all players. */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public final Activity context;
    public final CustomPlayerView playerView;
    /**
     * Null before the first initialize and after onDestroy; the lifecycle and picture-in-picture
     * methods check for null before using it.
     */
    public ExoPlayer exoPlayer;
    /** The generation of the current PlayerEventListener; older listeners ignore their events. */
    public int playerGeneration;
    /** "ipv4", "ipv6" or "": the address family the player connects with (see lookup). */
    public String forcedIpFamilyPreference = "";

    /**
     * Run after each initialize resets the resize mode to FIT, so the owner can update whatever
     * displays that mode.
     */
    private Runnable onResizeModeChanged;
    /**
     * Header and title values are stored trimmed, and an empty value is never sent.
     */
    private String title = "";
    private String userAgent = "";
    private String referer = "";
    private String cookie = "";
    private String origin = "";
    /**
     * The base headers. Referer, Origin and Cookie set through their setters overwrite a key of
     * the same name, matched by exact case.
     */
    private final HashMap<String, String> additionalHeaders = new HashMap<>();
    private boolean forceHlsPlaylist;
    private boolean forceTsExtractorForHls;
    /**
     * bufferProfile is the requested profile, and playerBufferProfile is the one the current
     * player was built with; initialize compares the two.
     */
    private int bufferProfile = PROFILE_DEFAULT;
    private int playerBufferProfile = PROFILE_DEFAULT;
    private PlayerEventListener eventListener;
    /** True from each initialize until the first frame (or its stand-in) is shown. */
    private boolean initialLoaderActive = true;
    /**
     * Whether onResume should start playback again; onPause writes it.
     */
    private boolean autoPlay = true;
    /**
     * The last initialize's arguments, replayed by the worker retry.
     */
    private String currentUrl;
    private String currentKey;
    private String currentScheme;
    private boolean currentClearKey;
    /**
     * Counts retries since the last public initialize. The retry path calls initialize directly,
     * so it does not reset this count.
     */
    private int workerRetryCount;

    public Media3Helper(Activity context, CustomPlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
    }

    public void setOnResizeModeChanged(Runnable onResizeModeChanged) {
        this.onResizeModeChanged = onResizeModeChanged;
    }

    public void setForceIpFamilyPreference(String preference) {
        // Lowercased, so "IPv6" counts; any value other than ipv4 or ipv6 means no preference.
        // lookup reads the field when each connection is made, so a change also affects later
        // connections of a source already playing.
        forcedIpFamilyPreference = clean(preference).toLowerCase(Locale.US);
    }

    public void setTitle(String title) {
        this.title = clean(title);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = clean(userAgent);
    }

    public void setReferer(String referer) {
        this.referer = clean(referer);
    }

    public void setCookie(String cookie) {
        this.cookie = clean(cookie);
    }

    public void setOrigin(String origin) {
        this.origin = clean(origin);
    }

    public void setAdditionalHeaders(HashMap<String, String> headers) {
        // The entries are copied, so later changes to the caller's map do not reach the player.
        additionalHeaders.clear();
        if (headers != null) {
            additionalHeaders.putAll(headers);
        }
    }

    /** HLS whatever the URL looks like. */
    public void setForceHlsPlaylist(boolean force) {
        forceHlsPlaylist = force;
    }

    /** HLS segments are taken for MPEG-TS first, whatever their names or content types say. */
    public void setForceTsExtractorForHls(boolean force) {
        forceTsExtractorForHls = force;
    }

    /** The two are never both true; a change takes effect with a new player at the next initialize. */
    public void setPlaybackBufferProfile(boolean redStream, boolean shortBuffer) {
        // For example, (true, true) gives PROFILE_RED and (false, false) gives PROFILE_DEFAULT.
        bufferProfile = redStream ? PROFILE_RED : shortBuffer ? PROFILE_SHORT : PROFILE_DEFAULT;
    }

    /**
     * Plays url. A null or empty key plays without DRM; otherwise the key is the license URL of
     * the scheme ("widevine", "playready", "clearkey" or a UUID; Widevine when unknown).
     */
    public void initializePlayerWithLicense(String url, String key, String scheme) {
        // Each new play starts with both worker retries available.
        workerRetryCount = 0;
        initialize(url, key, scheme, false);
    }

    /**
     * Plays url with ClearKey. A key of "kid:key" pairs (hex or base64url, comma separated) is
     * answered by a local license; an http(s) key is a license URL. Anything after a "|" in the
     * URL is dropped.
     */
    public void initializePlayerWithClearKey(String url, String key, String scheme) {
        workerRetryCount = 0;
        initialize(url, key, scheme, true);
    }

    private void initialize(String url, String key, String scheme, boolean clearKey) {
        currentUrl = url;
        currentKey = key;
        currentScheme = scheme;
        currentClearKey = clearKey;
        // The load control is fixed when a player is built, so a profile change needs a new
        // player.
        if (exoPlayer != null && playerBufferProfile != bufferProfile) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(context).setLoadControl(buildLoadControl(bufferProfile)).build();
            playerBufferProfile = bufferProfile;
        }
        // Removing the old listener before adding the new one keeps exactly one attached while the
        // same player is reused.
        if (eventListener != null) {
            exoPlayer.removeListener(eventListener);
        }
        eventListener = new PlayerEventListener(this, ++playerGeneration);
        exoPlayer.addListener(eventListener);
        // Every initialize, retries included, shows the initial loader again until
        // markFirstFrameRendered is called.
        initialLoaderActive = true;
        if (playerView != null) {
            playerView.setPlayer(exoPlayer);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            if (onResizeModeChanged != null) {
                onResizeModeChanged.run();
            }
        }
        // Cleared again only in onDestroy.
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The source is set before prepare, and playWhenReady true starts playback as soon as
        // enough is buffered.
        exoPlayer.setMediaSource(buildMediaSource(url, key, scheme, clearKey));
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
    }

    /**
     * The four durations are the minimum buffer, the maximum buffer, the buffer needed before
     * first playback and the buffer needed to resume after a stall, all in milliseconds.
     */
    private static DefaultLoadControl buildLoadControl(int profile) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        if (profile == PROFILE_RED) {
            // Relayed live streams: start later and keep more in hand.
            builder.setBufferDurationsMs(30000, 60000, 3000, 6000);
        } else if (profile == PROFILE_SHORT) {
            // Start fast and hold little.
            builder.setBufferDurationsMs(10000, 20000, 1000, 2000);
        }
        return builder.build();
    }

    private MediaSource buildMediaSource(String url, String key, String scheme, boolean clearKey) {
        String mediaUrl = clean(url);
        if (clearKey && mediaUrl.contains("|")) {
            mediaUrl = mediaUrl.substring(0, mediaUrl.indexOf('|'));
        }
        // A fresh map for each source, so later setter calls do not change a source that is
        // already built.
        HashMap<String, String> headers = new HashMap<>(additionalHeaders);
        if (!referer.isEmpty()) headers.put("Referer", referer);
        if (!origin.isEmpty()) headers.put("Origin", origin);
        if (!cookie.isEmpty()) headers.put("Cookie", cookie);
        // Each source gets its own Dns instance, and OkHttp pools connections per Dns, so a retry
        // never reuses a connection made under the previous family preference.
        OkHttpDataSource.Factory http = new OkHttpDataSource.Factory(httpClient.newBuilder().dns(this::lookup).build())
                .setDefaultRequestProperties(headers);
        // Without a user agent, the data source's default is sent.
        if (!userAgent.isEmpty()) {
            http.setUserAgent(userAgent);
        }
        // DefaultDataSource serves file, content and asset URIs itself and sends http(s) through
        // the OkHttp factory, so local device files play as well.
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, http);

        MediaItem.Builder item = new MediaItem.Builder()
                .setUri(mediaUrl)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        String license = clean(key);
        DrmSessionManager localClearKey = null;
        // There are three DRM cases. ClearKey with inline pairs gets a local license, any other
        // non-empty key is a license URL, and an empty key means no DRM.
        if (clearKey && !license.isEmpty() && !isHttpUrl(license)) {
            item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build());
            localClearKey = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(new LocalMediaDrmCallback(clearKeyLicense(license)));
        } else if (!license.isEmpty()) {
            // For example, scheme "playready" gives the PlayReady UUID, while an empty or
            // unrecognized scheme gives null and falls back to Widevine. In ClearKey mode with an
            // http key, the scheme is ignored.
            UUID uuid = clearKey ? C.CLEARKEY_UUID : clean(scheme).isEmpty() ? null : Util.getDrmUuid(clean(scheme));
            item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(uuid != null ? uuid : C.WIDEVINE_UUID)
                    .setLicenseUri(license)
                    .build());
        }

        MediaSource.Factory factory;
        Uri uri = Uri.parse(mediaUrl);
        int type = Util.inferContentType(uri);
        // An .m3u8 path or the force flag selects HLS. DASH is chosen for an inferred DASH type or
        // when ".mpd" appears anywhere in the URL, even in a query. Everything else plays as a
        // progressive file.
        if (forceHlsPlaylist || type == C.CONTENT_TYPE_HLS) {
            HlsMediaSource.Factory hls = new HlsMediaSource.Factory(dataSourceFactory);
            if (forceTsExtractorForHls) {
                hls.setExtractorFactory(new TsFirstExtractorFactory());
            }
            factory = hls;
        } else if (type == C.CONTENT_TYPE_DASH || mediaUrl.toLowerCase(Locale.US).contains(".mpd")) {
            factory = new DashMediaSource.Factory(dataSourceFactory);
        } else {
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }
        if (localClearKey != null) {
            DrmSessionManager manager = localClearKey;
            // The same local manager is returned for every item of this source.
            factory.setDrmSessionManagerProvider(mediaItem -> manager);
        } else {
            DefaultDrmSessionManagerProvider drm = new DefaultDrmSessionManagerProvider();
            // License requests use the same OkHttp factory as media requests, so they carry the
            // same headers, user agent and DNS preference.
            drm.setDrmHttpDataSourceFactory(http);
            factory.setDrmSessionManagerProvider(drm);
        }
        return factory.createMediaSource(item.build());
    }

    /**
     * The host's addresses of the family that forcedIpFamilyPreference names, at the time the
     * connection is made; all of them when it names none or the host has none of that family.
     */
    private List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // For example, for a host with one IPv4 and one IPv6 address, preference "ipv6" gives only
        // the IPv6 address. Under "ipv6" with only IPv4 addresses, all of them are returned, so
        // the connection can still be made.
        List<InetAddress> all = Dns.SYSTEM.lookup(hostname);
        Class<?> family = "ipv4".equals(forcedIpFamilyPreference) ? Inet4Address.class
                : "ipv6".equals(forcedIpFamilyPreference) ? Inet6Address.class : null;
        if (family == null) return all;
        List<InetAddress> picked = new ArrayList<>();
        for (InetAddress address : all) {
            if (family.isInstance(address)) picked.add(address);
        }
        return picked.isEmpty() ? all : picked;
    }

    /**
     * The ClearKey license for "kid:key[,kid:key...]": the JSON key set of the ClearKey CDM, with
     * hex ids and keys turned into base64url.
     */
    static byte[] clearKeyLicense(String keys) {
        try {
            JSONArray keyArray = new JSONArray();
            // Pairs without a colon are skipped; input with no usable pair gives
            // {"keys":[],"type":"temporary"}.
            for (String pair : keys.split(",")) {
                int colon = pair.indexOf(':');
                if (colon < 0) continue;
                // For example, "0a0b:0c0d" becomes {"kty":"oct","kid":"Cgs","k":"DA0"}.
                keyArray.put(new JSONObject()
                        .put("kty", "oct")
                        .put("kid", base64Url(pair.substring(0, colon).trim()))
                        .put("k", base64Url(pair.substring(colon + 1).trim())));
            }
            return new JSONObject().put("keys", keyArray).put("type", "temporary").toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String value) {
        // Only even-length, all-hex text is converted. Anything else, including an empty string,
        // is taken as base64url already and returned unchanged.
        if (value.length() % 2 != 0 || !value.matches("[0-9a-fA-F]+")) {
            return value;
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        }
        // URL-safe, without padding or line breaks, which is the base64url form that the ClearKey
        // JSON key set uses.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * The default HLS extraction with every segment taken for MPEG-TS first: TS is sniffed first
     * and is the extractor used when nothing sniffs.
     */
    private static final class TsFirstExtractorFactory implements HlsExtractorFactory {
        /**
         * A name ending in .ts, so the default factory guesses MPEG-TS from the file name.
         */
        private static final Uri TS_URI = Uri.parse("segment.ts");
        private final DefaultHlsExtractorFactory base = new DefaultHlsExtractorFactory();

        @Override
        public HlsMediaChunkExtractor createExtractor(Uri uri, Format format, List<Format> muxedCaptionFormats,
                TimestampAdjuster timestampAdjuster, Map<String, List<String>> responseHeaders,
                ExtractorInput sniffingExtractorInput, PlayerId playerId) throws IOException {
            // The real URI and response headers are replaced by TS_URI and an empty map. This way
            // neither a segment's name nor its content type can move TS from the front of the
            // sniffing order.
            return base.createExtractor(TS_URI, format, muxedCaptionFormats, timestampAdjuster,
                    Collections.emptyMap(), sniffingExtractorInput, playerId);
        }

        @Override
        public HlsExtractorFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
            // This and the remaining methods pass settings through to the wrapped factory and
            // return this, so chained calls keep this factory in place.
            base.setSubtitleParserFactory(subtitleParserFactory);
            return this;
        }

        @Override
        public HlsExtractorFactory experimentalParseSubtitlesDuringExtraction(boolean parse) {
            base.experimentalParseSubtitlesDuringExtraction(parse);
            return this;
        }

        @Override
        public HlsExtractorFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecFlags) {
            base.experimentalSetCodecsToParseWithinGopSampleDependencies(codecFlags);
            return this;
        }

        @Override
        public Format getOutputTextFormat(Format sourceFormat) {
            return base.getOutputTextFormat(sourceFormat);
        }
    }

    /** Re-arms the initial loader for the next server; the caller stops and clears the player. */
    public void cancelCurrentPlaybackForServerSwitch() {
        // The rebuffering overlay and its spinner are hidden so nothing from the old server stays
        // on screen while the next one starts.
        initialLoaderActive = true;
        setVisibility(R.id.m3_loading_overlay, View.GONE);
        setVisibility(R.id.loading_progress_bar, View.GONE);
    }

    /**
     * A failed *.workers.dev stream is tried again, at most twice per initialize, on the same
     * player with the other IP family preferred. Returns whether a retry started.
     */
    public boolean tryRetryWorkerUrlWithAlternateIpFamily(PlaybackException error) {
        // For example, with no preference the first retry prefers ipv6 and the second ipv4; a
        // third failure returns false.
        if (exoPlayer == null || currentUrl == null || workerRetryCount >= 2) {
            return false;
        }
        // A URL without a host, such as a local path, is never retried.
        String host = Uri.parse(currentUrl).getHost();
        if (host == null || !host.toLowerCase(Locale.US).endsWith(".workers.dev")) {
            return false;
        }
        workerRetryCount++;
        forcedIpFamilyPreference = "ipv6".equals(forcedIpFamilyPreference) ? "ipv4" : "ipv6";
        // Calls initialize directly so that workerRetryCount is not reset.
        initialize(currentUrl, currentKey, currentScheme, currentClearKey);
        return true;
    }

    public void setControllerVisibility(boolean visible) {
        if (playerView == null) return;
        if (visible) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
    }

    /** Focuses the play/pause button, or else the controller's first focusable view. */
    public void requestDefaultControllerFocus() {
        if (playerView == null) return;
        View playPause = playerView.findViewById(R.id.exo_play_pause);
        // isShown requires the button and all its ancestors to be visible, so a hidden controller
        // falls through to the loop below.
        if (playPause != null && playPause.isShown() && playPause.requestFocus()) {
            return;
        }
        ArrayList<View> focusables = playerView.getFocusables(View.FOCUS_FORWARD);
        for (View view : focusables) {
            // The player view itself is skipped so that focus lands on a control.
            if (view != playerView && view.requestFocus()) {
                return;
            }
        }
    }

    public boolean isControllerFullyVisible() {
        return playerView != null && playerView.isControllerFullyVisible();
    }

    /** Whether the focused view is inside the player view (its controller). */
    public boolean isControllerFocusActive() {
        View focused = context.getCurrentFocus();
        // Focus on the player view itself does not count.
        if (focused == null || playerView == null || focused == playerView) {
            return false;
        }
        ViewParent parent = focused.getParent();
        // Climbs the parents up to the root, whose parent is not a View.
        while (parent instanceof View) {
            if (parent == playerView) return true;
            parent = parent.getParent();
        }
        return false;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /** Outside picture-in-picture: plays again if it played at pause, and brings the controller back. */
    public void onResume() {
        // In picture-in-picture the player keeps its state; onPause also leaves it alone there.
        if (context.isInPictureInPictureMode()) return;
        if (exoPlayer != null && autoPlay) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.play();
        }
        if (playerView != null) {
            playerView.postDelayed(() -> {
                setControllerVisibility(true);
                requestDefaultControllerFocus();
            }, 120L);
        }
    }

    /** Outside picture-in-picture: remembers whether it was playing (and not ended), then pauses. */
    public void onPause() {
        if (context.isInPictureInPictureMode() || exoPlayer == null) return;
        // For example, a video the user paused, or one that has ended, gives false, so onResume
        // does not restart it.
        autoPlay = exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() != Player.STATE_ENDED;
        exoPlayer.pause();
    }

    public void onDestroy() {
        // Raising the generation makes any events still queued for the current listener be
        // ignored.
        playerGeneration++;
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideLoaders();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /** Called after Activity.finish(): releases the player as onDestroy does. */
    public void finish() {
        onDestroy();
    }

    /** Picture-in-picture with the video's aspect ratio (16:9 while unknown). */
    public void enterPictureInPictureMode() {
        // PictureInPictureParams needs API 26; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Rational ratio = new Rational(16, 9);
        VideoSize size = exoPlayer == null ? null : exoPlayer.getVideoSize();
        if (size != null && size.width > 0 && size.height > 0) {
            // The window allows ratios between 1:2.39 and 2.39:1.
            float value = size.width * (size.pixelWidthHeightRatio > 0f ? size.pixelWidthHeightRatio : 1f) / size.height;
            value = Math.max(1f / 2.39f, Math.min(2.39f, value));
            ratio = new Rational(Math.round(value * 1000), 1000);
        }
        context.enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());
    }

    public void onPictureInPictureModeChanged(boolean inPictureInPicture) {
        // The controller is hidden in picture-in-picture and shown again on return.
        setControllerVisibility(!inPictureInPicture);
    }

    public boolean shouldShowInitialLoader() {
        return initialLoaderActive;
    }

    /**
     * Ends the initial-loader phase until the next initialize.
     */
    public void markFirstFrameRendered() {
        initialLoaderActive = false;
    }

    /** The initial loader: the controller pinned with the centre spinner in place of its buttons. */
    public void showLoadingOverlay() {
        pinControllerWithCenterSpinner();
        keepTopOverlayAbovePlayer();
    }

    /** Rebuffering after the first frame: the dimmed overlay and its spinner over the video. */
    public void showRebufferingOverlay() {
        setVisibility(R.id.m3_center_loading_holder, View.GONE);
        setVisibility(R.id.m3_center_loading_progress, View.GONE);
        setVisibility(R.id.m3_loading_overlay, View.VISIBLE);
        setVisibility(R.id.loading_progress_bar, View.VISIBLE);
        bringToFront(R.id.m3_loading_overlay);
        bringToFront(R.id.loading_progress_bar);
        keepTopOverlayAbovePlayer();
    }

    /** Ready before a frame: the view shows, the controller stays pinned with the centre spinner. */
    public void showPlayerViewKeepLoading() {
        pinControllerWithCenterSpinner();
    }

    /** All loaders hidden, the controller's buttons back, and the controller hiding on its own again. */
    public void hideLoadingOverlay() {
        hideLoaders();
        setVisibility(R.id.exo_center_controls, View.VISIBLE);
        if (playerView != null) {
            // Restores the controller's normal auto-hide after 3500 ms, replacing the 0 set while
            // it was pinned.
            playerView.setControllerShowTimeoutMs(3500);
            playerView.showController();
        }
    }

    public void showPlayerViewAndHideLoading() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
        hideLoadingOverlay();
    }

    /**
     * Raises the title bar and the server switcher above the player: Media3PlayerActivity's own
     * keepServerSwitcherOnTop, or m3_egy_overlay_root (which holds both) for the other screens.
     */
    public void keepTopOverlayAbovePlayer() {
        // Media3PlayerActivity handles the raise itself. Other screens fall back to m3_top_overlay
        // when m3_egy_overlay_root is absent.
        if (context instanceof Media3PlayerActivity) {
            ((Media3PlayerActivity) context).keepServerSwitcherOnTop();
            return;
        }
        View root = context.findViewById(R.id.m3_egy_overlay_root);
        if (root == null) {
            root = context.findViewById(R.id.m3_top_overlay);
        }
        if (root != null) {
            root.bringToFront();
        }
    }

    private void pinControllerWithCenterSpinner() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
            // A timeout of 0 keeps the controller shown until hideLoadingOverlay sets a timeout
            // again.
            playerView.setControllerShowTimeoutMs(0);
            playerView.showController();
        }
        setVisibility(R.id.m3_loading_overlay, View.GONE);
        setVisibility(R.id.loading_progress_bar, View.GONE);
        // The centre play controls are hidden so the spinner takes their place.
        setVisibility(R.id.exo_center_controls, View.GONE);
        setVisibility(R.id.m3_center_loading_holder, View.VISIBLE);
        setVisibility(R.id.m3_center_loading_progress, View.VISIBLE);
        bringToFront(R.id.m3_center_loading_holder);
    }

    private void hideLoaders() {
        setVisibility(R.id.loading_progress_bar, View.GONE);
        setVisibility(R.id.m3_loading_overlay, View.GONE);
        setVisibility(R.id.m3_center_loading_progress, View.GONE);
        setVisibility(R.id.m3_center_loading_holder, View.GONE);
    }

    private void setVisibility(int id, int visibility) {
        // Views missing from the current layout are skipped, so screens without some of these ids
        // still work.
        View view = context.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void bringToFront(int id) {
        View view = context.findViewById(id);
        if (view != null) {
            view.bringToFront();
        }
    }

    private static boolean isHttpUrl(String value) {
        String lower = value.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static String clean(String value) {
        // Null becomes the empty string, so every stored value can be tested with isEmpty.
        return value == null ? "" : value.trim();
    }
}
