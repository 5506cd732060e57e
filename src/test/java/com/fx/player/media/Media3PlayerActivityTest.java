/*
 * End-to-end Robolectric tests for Media3PlayerActivity. Each test serves media from a local HTTP
 * server: origin for the DASH manifest and plain files, MediaServer for HLS, DRM and pages. Most
 * intents are built by MainActivity's launchNativePlayer through player1Intent, so the real extras
 * mapping feeds the player. runUntil pumps the main looper while the player and network threads
 * work. Each test then checks what was played (playing), which headers or peers reached the
 * servers, and the toasts and finishing state. Static state the tests change is put back in
 * finally blocks and in stop.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.dash.manifest.DashManifest;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.bridge.ChannelRouter;
import app.bridge.OstoraResolver;
import app.bridge.UrlPatterns;
import ostora.OstoraServer;
import relay.PacketRelay;

@RunWith(RobolectricTestRunner.class)
public class Media3PlayerActivityTest {
    /**
     * A static two-second DASH manifest with one audio representation and a single relative
     * segment, seg/1.m4s. The origin serves only .mpd paths, so that segment returns 404; the
     * turbo test checks only the manifest.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT2S\" minBufferTime=\"PT1S\">\n  <Period><AdaptationSet mimeType=\"audio/mp4\">"
            + "<Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"><SegmentList duration=\"2\">"
            + "<SegmentURL media=\"seg/1.m4s\"/></SegmentList>"
            + "</Representation></AdaptationSet></Period>\n</MPD>\n";

    private HttpServer origin;
    private MediaServer media;
    /** Path → User-Agent of each request the origin got. */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void startOrigin() throws Exception {
        // Port 0 lets the system pick a free loopback port; originUrl reads it back.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf stores a missing header as "null", because ConcurrentHashMap does not
            // accept null values.
            seen.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            byte[] body = path.endsWith(".mpd") ? MPD.getBytes(StandardCharsets.UTF_8) : null;
            // Paths not ending in .mpd get 404, and -1 tells the server no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        media = new MediaServer();
    }

    @After
    public void stop() {
        origin.stop(0);
        media.close();
        // Clears the AdManager singleton so that adsEnabled and a loaded interstitial from one
        // test cannot affect the next.
        ReflectionHelpers.setStaticField(com.fx.player.media.AdManager.class, "instance", null);
    }

    private String originUrl(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    /**
     * Runs at most 1500 rounds of 10 ms on the looper plus 2 ms of sleep, then returns silently
     * even if done never held. Callers assert afterwards.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static String playing(Media3PlayerActivity activity) {
        // Answers null when no player exists yet or nothing is loaded. Otherwise it gives the URI
        // of the current item as text.
        MediaItem item = activity.helper.exoPlayer == null ? null : activity.helper.exoPlayer.getCurrentMediaItem();
        return item == null ? null : String.valueOf(item.localConfiguration.uri);
    }

    /** The intent MainActivity's launchNativePlayer builds for player1 from these call arguments. */
    private static Intent player1Intent(String... keyValues) {
        Map<String, Object> args = new HashMap<>();
        args.put("targetPlayer", "player1");
        // keyValues alternates keys and values, so it must have an even length.
        for (int i = 0; i < keyValues.length; i += 2) args.put(keyValues[i], keyValues[i + 1]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fails here if MainActivity refuses the arguments, before any player is built.
        assertEquals(Boolean.TRUE, ChannelCalls.call(main, "launchNativePlayer", args).value);
        return shadowOf(main).getNextStartedActivity();
    }

    private static Media3PlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(Media3PlayerActivity.class, intent).setup().get();
    }

    private static String titleText(Media3PlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.m3_title_text)).getText().toString();
    }

    /** UrlPatterns' log: files/app.log once ApplicationLoader's logger runs in this JVM, then the lines still queued. */
    private static String appLog() {
        StringBuilder text = new StringBuilder();
        // appContext stays null until ApplicationLoader has run in this JVM; until then there is
        // no log file to read.
        if (ApplicationLoader.appContext != null) {
            try {
                text.append(Files.readString(new File(ApplicationLoader.appContext.getFilesDir(), "app.log").toPath()));
            } catch (IOException notWrittenYet) {
                // only the queue then
            }
        }
        // Lines still in the queue have not reached the file yet, so they are added after it.
        for (String line : UrlPatterns.queue) text.append(line).append('\n');
        return text.toString();
    }

    @Test
    public void directHlsShowsTheTitleSendsTheLaunchHeadersAndGetsReady() throws Exception {
        media.serveHls("/hls/index.m3u8", ".ts", 43);
        Media3PlayerActivity activity = start(player1Intent("url", media.url("/hls/index.m3u8"), "title", "News",
                "useragent", "UA-test/1", "referer", "http://r.example/", "origin", "http://r.example", "cookie", "sid=7"));
        assertEquals("News", titleText(activity));
        // Waits until the player is ready, so the playlist and first segment have been fetched by
        // then.
        MediaServer.awaitReady(activity.helper.exoPlayer);
        // Both the playlist and a segment carry the launch headers, so they apply to every request
        // and not just the first.
        for (String path : new String[] {"/hls/index.m3u8", "/hls/seg0.ts"}) {
            Headers seenHeaders = media.headers.get(path);
            assertEquals(path, "UA-test/1", seenHeaders.getFirst("User-Agent"));
            assertEquals(path, "http://r.example/", seenHeaders.getFirst("Referer"));
            assertEquals(path, "http://r.example", seenHeaders.getFirst("Origin"));
            assertEquals(path, "sid=7", seenHeaders.getFirst("Cookie"));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.m3_loading_overlay).getVisibility());
    }

    @Test
    public void a404IsToastedAndLoggedAndAnEmptyUrlIsRefused() throws Exception {
        // Nothing is served at this path, so loading fails with 404.
        String missing = media.url("/gone/index.m3u8");
        Media3PlayerActivity activity = start(player1Intent("url", missing, "title", "Gone"));
        runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Source error\nتم حفظ تفاصيل الخطأ في سجل FX Player.", ShadowToast.getTextOfLatestToast());
        // A source error is shown but leaves the player screen open.
        assertFalse(activity.isFinishing());
        // The 404 is searched for from the position of the PLAY line, which ties it to this
        // playback.
        runUntil(() -> appLog().indexOf("Response code: 404", appLog().indexOf("PLAY " + missing)) > 0);
        String log = appLog();
        int play = log.indexOf("PLAY " + missing);
        assertTrue(log, play >= 0 && log.indexOf("InvalidResponseCodeException: Response code: 404", play) > play);

        // An empty url is refused before any player exists, and the screen closes.
        Media3PlayerActivity empty = start(player1Intent("url", "", "title", "Nothing"));
        assertEquals("رابط غير آمن أو غير مدعوم.", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
        assertNull(empty.helper.exoPlayer);
    }

    @Test
    public void forceIpFamilyPicksTheAddressesAndAWorkersDevFailureRetriesWithTheOther() throws Exception {
        // src/test/config/hosts gives dual.workers.dev both 127.0.0.1 and ::1; nothing is served at /gone.
        String url = "http://dual.workers.dev:" + media.server.getAddress().getPort() + "/gone/tone.wav";
        start(player1Intent("url", url, "title", "Dual", "force_ip_family", "ipv6"));
        // Waits until the first request arrives over IPv4.
        runUntil(() -> media.peers.stream().anyMatch(peer -> peer instanceof Inet4Address));
        // Over ::1 only until the 404 fails the stream, then the retry comes over 127.0.0.1.
        int firstIpv4 = 0;
        while (firstIpv4 < media.peers.size() && media.peers.get(firstIpv4) instanceof Inet6Address) firstIpv4++;
        // At least one request must come over ::1 before the first one over 127.0.0.1. Some IPv4
        // request must follow, proving the retry switched family.
        assertTrue(media.peers.toString(), firstIpv4 > 0 && firstIpv4 < media.peers.size());
    }

    @Test
    public void keyAndSchemePickTheMediaItemsDrm() {
        String hexKey = "0123456789abcdef0123456789abcdef:00112233445566778899aabbccddeeff";
        // scheme, key, DRM scheme, license URL, and whether the ClearKey path (which drops a "|..." suffix) plays it.
        Object[][] cases = {
                {"widevine", "https://license.example/wv", C.WIDEVINE_UUID, "https://license.example/wv", false},
                {"playready", "https://license.example/pr", C.PLAYREADY_UUID, "https://license.example/pr", false},
                {"clearkey", "https://license.example/ck", C.CLEARKEY_UUID, "https://license.example/ck", true},
                // A kid:key key is answered locally by ClearKey, whatever the scheme says.
                {"widevine", hexKey, C.CLEARKEY_UUID, null, true},
                {"", hexKey, C.CLEARKEY_UUID, null, true},
                {"", "", null, null, false}};
        String url = media.url("/drm/index.mpd");
        // Each case starts a new activity on the same URL with a "|Referer=x" suffix.
        for (Object[] drmCase : cases) {
            String label = drmCase[0] + " " + drmCase[1];
            Media3PlayerActivity activity = start(player1Intent("url", url + "|Referer=x",
                    "scheme", (String) drmCase[0], "key", (String) drmCase[1]));
            MediaItem.DrmConfiguration drm = activity.helper.exoPlayer.getCurrentMediaItem().localConfiguration.drmConfiguration;
            // drm is null when the item has no DRM, which is the last case with an empty scheme
            // and key.
            assertEquals(label, drmCase[2], drm == null ? null : drm.scheme);
            assertEquals(label, drmCase[3], drm == null || drm.licenseUri == null ? null : drm.licenseUri.toString());
            // The ClearKey path plays the URL without the suffix; every other case plays the
            // string as given.
            assertEquals(label, (Boolean) drmCase[4] ? url : url + "|Referer=x", playing(activity));
        }
    }

    @Test
    public void dynamicScraperPlaysWhatTheScriptFindsWithItsHeadersOrToastsWhenItFindsNothing() throws Exception {
        media.serveHls("/hls/index.m3u8", ".ts", 43);
        // The page body points at the HLS playlist, and the empty page has no video src.
        media.bodies.put("/watch/page", ("<video src=\"" + media.url("/hls/index.m3u8") + "\"></video>").getBytes(StandardCharsets.UTF_8));
        media.bodies.put("/watch/empty", "<p>no video</p>".getBytes(StandardCharsets.UTF_8));
        // The script's regex takes the first src attribute. It returns the URL with extra headers,
        // or '' when there is none.
        String script = "function getLink(html) {\n"
                + "  var found = /src=\"([^\"]+)\"/.exec(html || '');\n"
                + "  return found ? {url: found[1], headers: {Referer: 'http://scraped.example/', 'X-Token': 'scraped'}} : '';\n"
                + "}";
        Media3PlayerActivity activity = start(player1Intent("url", media.url("/watch/page"), "useragent", "UA-test/1",
                "referer", "http://r.example/", "server_type", "dynamic_scraper", "script", script));
        // Scraping happens after setup, so the test waits for the player to exist.
        runUntil(() -> activity.helper.exoPlayer != null);
        assertEquals(media.url("/hls/index.m3u8"), playing(activity));
        MediaServer.awaitReady(activity.helper.exoPlayer);
        // The page is fetched with the launch referer. The playlist then gets the scraped Referer,
        // the launch User-Agent and the scraped X-Token.
        assertEquals("http://r.example/", media.headers.get("/watch/page").getFirst("Referer"));
        Headers playlist = media.headers.get("/hls/index.m3u8");
        assertEquals("UA-test/1", playlist.getFirst("User-Agent"));
        assertEquals("http://scraped.example/", playlist.getFirst("Referer"));
        assertEquals("scraped", playlist.getFirst("X-Token"));

        // A script alone selects the scraper; finding nothing is toasted and the screen stays.
        Media3PlayerActivity nothing = start(player1Intent("url", media.url("/watch/empty"), "script", script));
        runUntil(() -> ShadowToast.getLatestToast() != null);
        // Finding no link is toasted, the screen stays open, and no player is made.
        assertEquals("فشل تحليل رابط البث. تم حفظ Log داخل FX Player.", ShadowToast.getTextOfLatestToast());
        assertFalse(nothing.isFinishing());
        assertNull(nothing.helper.exoPlayer);
    }

    @Test
    public void ostoraIdsPlayTheBackendsStreamAsHlsAndAFailureCloses() throws Exception {
        // No extension and segments too short for the TS sniffer: only forced HLS with TS-first extraction plays it.
        media.serveHls("/ostora/ch1/live", ".mp4", 3);
        Path mapping = Files.createTempFile("ostora", ".tsv");
        // One tab-separated row for category "sports", channel "ch1". It gives the stream URL, the
        // title "Sport One" and the user agent "FXAgent/2" that the test checks below.
        Files.writeString(mapping, "sports\tch1\t" + media.url("/ostora/ch1/live") + "\tSport One\tFXAgent/2\ttrue\n");
        HttpServer backend = OstoraServer.start(0, mapping);
        // baseUrl is static; it is saved here and restored in finally.
        String baseUrl = OstoraResolver.baseUrl;
        OstoraResolver.baseUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
        try {
            // There is no url, only category and channel ids, so the stream comes through the
            // backend.
            Media3PlayerActivity activity = start(player1Intent("title", "Sports", "source_cat_id", "sports", "source_channel_id", "ch1"));
            runUntil(() -> activity.helper.exoPlayer != null);
            assertEquals(media.url("/ostora/ch1/live"), playing(activity));
            // The title from the backend row replaces the "Sports" passed in the intent.
            assertEquals("Sport One", titleText(activity));
            MediaServer.awaitReady(activity.helper.exoPlayer);
            assertEquals("FXAgent/2", media.headers.get("/ostora/ch1/live").getFirst("User-Agent"));

            // ch9 is not in the mapping, so the lookup fails: the screen closes with a toast and
            // no player.
            Media3PlayerActivity unknown = start(player1Intent("source_cat_id", "sports", "source_channel_id", "ch9"));
            runUntil(unknown::isFinishing);
            assertTrue(unknown.isFinishing());
            assertEquals("فشل في جلب بث Ostora", ShadowToast.getTextOfLatestToast());
            assertNull(unknown.helper.exoPlayer);
        } finally {
            OstoraResolver.baseUrl = baseUrl;
            backend.stop(0);
        }
    }

    @Test
    public void turboSourcePlaysThroughTheLocalProxyAndTheRelay() throws Exception {
        PacketRelay relay = PacketRelay.start(0);
        // Points ChannelRouter at the relay just started on a free port.
        ChannelRouter.relayAddress = "127.0.0.1:" + relay.getPort();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Media3PlayerActivity.class)
                    .putExtra("url", "turbo://" + originUrl("/ch/manifest.mpd")).putExtra("title", "Channel");
            Media3PlayerActivity activity = Robolectric.buildActivity(Media3PlayerActivity.class, intent).setup().get();
            // Waits for the manifest to load, not just for the player to exist.
            runUntil(() -> activity.helper.exoPlayer != null && activity.helper.exoPlayer.getCurrentManifest() != null);
            String proxyUrl = playing(activity);
            // The player gets a loopback proxy URL: a port, a 12-hex-character path segment, then
            // index.mpd.
            assertTrue(proxyUrl, String.valueOf(proxyUrl).matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{12}/index\\.mpd"));
            // The player read the manifest from the proxy, rewritten so that its segments come from the proxy too.
            DashManifest manifest = (DashManifest) activity.helper.exoPlayer.getCurrentManifest();
            String base = manifest.getPeriod(0).adaptationSets.get(0).representations.get(0).baseUrls.get(0).url;
            // The base URL equals the proxy URL without "index.mpd", so seg/1.m4s also resolves
            // against the proxy.
            assertEquals(proxyUrl.substring(0, proxyUrl.length() - "index.mpd".length()), base);
            // The origin's record shows that the proxy fetched the manifest from upstream.
            assertTrue(seen.containsKey("/ch/manifest.mpd"));
        } finally {
            relay.stop();
        }
    }

    @Test
    public void serverSwitchPlaysTheOtherServerAndAnInterstitialMutesUntilDismissed() throws Exception {
        // Two servers; only the second sets its own referer.
        String servers = "[{\"title\":\"One\",\"url\":\"" + originUrl("/one.mp4") + "\"},"
                + "{\"title\":\"Two\",\"url\":\"" + originUrl("/two.mp4") + "\",\"referer\":\"https://two.example/\"}]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Media3PlayerActivity.class)
                .putExtra("url", originUrl("/intent.mp4")).putExtra("useragent", "UA-intent")
                .putExtra("servers_json", servers);
        Media3PlayerActivity activity = Robolectric.buildActivity(Media3PlayerActivity.class, intent).setup().get();
        LinearLayout switcher = activity.findViewById(R.id.m3_server_switcher);
        // One switcher button per server, with each server's title as the button text.
        assertEquals(2, switcher.getChildCount());
        assertEquals("Two", ((TextView) switcher.getChildAt(1)).getText().toString());
        // The first server in servers_json plays, not the intent's url.
        assertEquals(originUrl("/one.mp4"), playing(activity));

        // No ad (the ads stand-in serves none): the other server just plays, at full volume.
        switcher.getChildAt(1).performClick();
        runUntil(() -> seen.containsKey("/two.mp4"));
        assertEquals(originUrl("/two.mp4"), playing(activity));
        // The intent's user agent is also sent to the switched-to server.
        assertEquals("UA-intent", seen.get("/two.mp4"));
        assertEquals(1f, activity.helper.exoPlayer.getVolume(), 0f);
        // adShownForServer counts servers from 1, so the second button is key 2.
        assertFalse(activity.adShownForServer.get(2));

        AdManager ads = AdManager.getInstance();
        // Enables ads and has the next interstitial load return this ad.
        ads.adsEnabled = true;
        InterstitialAd ad = new InterstitialAd();
        InterstitialAd.serveNextLoad(ad);
        ads.loadInterstitial(activity);
        // Running the looper delivers the load callback, so interstitialAd is set.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ad, ads.interstitialAd);

        switcher = activity.findViewById(R.id.m3_server_switcher);
        switcher.getChildAt(0).performClick();
        // Switching to server one shows the ad in this activity, starts server one and mutes the
        // player.
        assertSame(activity, ad.shownIn);
        assertEquals(originUrl("/one.mp4"), playing(activity));
        assertEquals(0f, activity.helper.exoPlayer.getVolume(), 0f);
        assertTrue(activity.adShownForServer.get(1));
        // Dismissing the ad brings the volume back to full.
        ad.dismiss();
        assertEquals(1f, activity.helper.exoPlayer.getVolume(), 0f);
    }
}
