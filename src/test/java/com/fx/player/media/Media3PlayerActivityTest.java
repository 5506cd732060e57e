package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.dash.manifest.DashManifest;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.bridge.ChannelRouter;
import relay.PacketRelay;

@RunWith(RobolectricTestRunner.class)
public class Media3PlayerActivityTest {
    static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT2S\" minBufferTime=\"PT1S\">\n  <Period><AdaptationSet mimeType=\"audio/mp4\">"
            + "<Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"><SegmentList duration=\"2\">"
            + "<SegmentURL media=\"seg/1.m4s\"/></SegmentList>"
            + "</Representation></AdaptationSet></Period>\n</MPD>\n";

    private HttpServer origin;
    /** Path → User-Agent of each request the origin got. */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void startOrigin() throws Exception {
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            byte[] body = path.endsWith(".mpd") ? MPD.getBytes(StandardCharsets.UTF_8) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
    }

    @After
    public void stop() {
        origin.stop(0);
        ReflectionHelpers.setStaticField(com.fx.player.media.AdManager.class, "instance", null);
    }

    private String originUrl(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static String playing(Media3PlayerActivity activity) {
        MediaItem item = activity.helper.exoPlayer == null ? null : activity.helper.exoPlayer.getCurrentMediaItem();
        return item == null ? null : String.valueOf(item.localConfiguration.uri);
    }

    @Test
    public void turboSourcePlaysThroughTheLocalProxyAndTheRelay() throws Exception {
        PacketRelay relay = PacketRelay.start(0);
        ChannelRouter.relayAddress = "127.0.0.1:" + relay.getPort();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Media3PlayerActivity.class)
                    .putExtra("url", "turbo://" + originUrl("/ch/manifest.mpd")).putExtra("title", "Channel");
            Media3PlayerActivity activity = Robolectric.buildActivity(Media3PlayerActivity.class, intent).setup().get();
            runUntil(() -> activity.helper.exoPlayer != null && activity.helper.exoPlayer.getCurrentManifest() != null);
            String proxyUrl = playing(activity);
            assertTrue(proxyUrl, String.valueOf(proxyUrl).matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{12}/index\\.mpd"));
            // The player read the manifest from the proxy, rewritten so that its segments come from the proxy too.
            DashManifest manifest = (DashManifest) activity.helper.exoPlayer.getCurrentManifest();
            String base = manifest.getPeriod(0).adaptationSets.get(0).representations.get(0).baseUrls.get(0).url;
            assertEquals(proxyUrl.substring(0, proxyUrl.length() - "index.mpd".length()), base);
            assertTrue(seen.containsKey("/ch/manifest.mpd"));
        } finally {
            relay.stop();
        }
    }

    @Test
    public void serverSwitchPlaysTheOtherServerAndAnInterstitialMutesUntilDismissed() throws Exception {
        String servers = "[{\"title\":\"One\",\"url\":\"" + originUrl("/one.mp4") + "\"},"
                + "{\"title\":\"Two\",\"url\":\"" + originUrl("/two.mp4") + "\",\"referer\":\"https://two.example/\"}]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Media3PlayerActivity.class)
                .putExtra("url", originUrl("/intent.mp4")).putExtra("useragent", "UA-intent")
                .putExtra("servers_json", servers);
        Media3PlayerActivity activity = Robolectric.buildActivity(Media3PlayerActivity.class, intent).setup().get();
        LinearLayout switcher = activity.findViewById(R.id.m3_server_switcher);
        assertEquals(2, switcher.getChildCount());
        assertEquals("Two", ((TextView) switcher.getChildAt(1)).getText().toString());
        assertEquals(originUrl("/one.mp4"), playing(activity));

        // No ad (the ads stand-in serves none): the other server just plays, at full volume.
        switcher.getChildAt(1).performClick();
        runUntil(() -> seen.containsKey("/two.mp4"));
        assertEquals(originUrl("/two.mp4"), playing(activity));
        assertEquals("UA-intent", seen.get("/two.mp4"));
        assertEquals(1f, activity.helper.exoPlayer.getVolume(), 0f);
        assertFalse(activity.adShownForServer.get(2));

        AdManager ads = AdManager.getInstance();
        ads.adsEnabled = true;
        InterstitialAd ad = new InterstitialAd();
        InterstitialAd.serveNextLoad(ad);
        ads.loadInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ad, ads.interstitialAd);

        switcher = activity.findViewById(R.id.m3_server_switcher);
        switcher.getChildAt(0).performClick();
        assertSame(activity, ad.shownIn);
        assertEquals(originUrl("/one.mp4"), playing(activity));
        assertEquals(0f, activity.helper.exoPlayer.getVolume(), 0f);
        assertTrue(activity.adShownForServer.get(1));
        ad.dismiss();
        assertEquals(1f, activity.helper.exoPlayer.getVolume(), 0f);
    }
}
