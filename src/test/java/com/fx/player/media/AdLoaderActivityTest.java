/*
 * Drives AdLoaderActivity, the gate in front of a player screen, under Robolectric with
 * AdManager's state set by hand. The cases are: ads off starts the target at once; an ad ready
 * during the wait is shown and the target starts when it closes; no ad ends the wait after 5 s or
 * on a failed load; an X-TOD url is swapped for its redirect target; and a missing target intent
 * just closes the gate. Looper time is advanced by hand, so the 5 s timeout costs no real time.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderActivityTest {

    @After
    public void resetAds() {
        // AdManager is a singleton, and clearing its static instance gives each test a fresh one.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
    }

    static AdManager ads(boolean enabled) {
        AdManager ads = AdManager.getInstance();
        // 3 is the state AdConfigResponseListener leaves once the config has come in; adsEnabled
        // then decides which path the gate takes.
        ads.configState = 3;
        ads.adsEnabled = enabled;
        return ads;
    }

    static Intent gate(String url) {
        Intent target = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.fx.player.media.PlayerActivity")
                .putExtra("mediaFileUrlOrPath", url);
        // The gate receives the player intent as its finalIntent extra and starts it later.
        return new Intent(RuntimeEnvironment.getApplication(), AdLoaderActivity.class).putExtra("finalIntent", target);
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due,
        // including the 5 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void adsOffStartsTheTargetAtOnce() {
        ads(false);
        AdLoaderActivity gate = Robolectric.buildActivity(AdLoaderActivity.class, gate("http://h/a.m3u8")).setup().get();
        Intent started = shadowOf(gate).getNextStartedActivity();
        assertEquals("com.fx.player.media.PlayerActivity", started.getComponent().getClassName());
        assertEquals("http://h/a.m3u8", started.getStringExtra("mediaFileUrlOrPath"));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void adLoadedDuringTheWaitIsShownAndTheTargetStartsWhenItCloses() {
        AdManager ads = ads(true);
        InterstitialAd ad = new InterstitialAd();
        InterstitialAd.serveNextLoad(ad);
        // The load starts before the gate exists, so the ad is already waiting when the gate asks
        // for it.
        ads.loadInterstitial(RuntimeEnvironment.getApplication());
        AdLoaderActivity gate = Robolectric.buildActivity(AdLoaderActivity.class, gate("http://h/a.m3u8")).setup().get();
        idle(10);
        assertSame(gate, ad.shownIn);
        // The shown ad is taken off AdManager, so it cannot be shown again.
        assertNull(ads.interstitialAd);
        assertNull(shadowOf(gate).getNextStartedActivity());

        ad.dismiss();
        assertEquals("com.fx.player.media.PlayerActivity", shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
        // The 5 s wait was cancelled: nothing starts a second time.
        idle(6000);
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void adsOnWithoutAdWaitsFiveSecondsOrUntilTheLoadFails() {
        ads(true);
        AdLoaderActivity gate = Robolectric.buildActivity(AdLoaderActivity.class, gate("http://h/a.m3u8")).setup().get();
        // At 4.9 s nothing has started yet; 200 ms more passes the 5 s mark.
        idle(4900);
        assertNull(shadowOf(gate).getNextStartedActivity());
        idle(200);
        assertEquals("com.fx.player.media.PlayerActivity", shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // A load in flight that fails ends the wait at once.
        ads(true).loadInterstitial(RuntimeEnvironment.getApplication());
        // With no ad queued, this load fails, and the gate started during it goes on within 10 ms.
        AdLoaderActivity second = Robolectric.buildActivity(AdLoaderActivity.class, gate("http://h/b.m3u8")).setup().get();
        idle(10);
        assertEquals("http://h/b.m3u8", shadowOf(second).getNextStartedActivity().getStringExtra("mediaFileUrlOrPath"));
    }

    @Test
    public void xTodUrlIsReplacedByItsRedirectTargetOrKeptOnFailure() throws Exception {
        ads(false);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().contains("X-TOD")) {
                // Any path containing X-TOD answers with a 302 to /live/final.m3u8 on the same
                // server, and that path answers 200 with no body.
                exchange.getResponseHeaders().add("Location", base + "/live/final.m3u8");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            assertEquals(base + "/live/final.m3u8", launched(base + "/X-TOD/123"));
            // The call to port 1 fails, so the original URL is launched.
            assertEquals("http://127.0.0.1:1/X-TOD/9", launched("http://127.0.0.1:1/X-TOD/9"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The resolve runs on a worker thread. Each round therefore advances the main looper by 10 ms
     * and sleeps 2 ms of real time, until a started activity appears or 1000 rounds pass.
     */
    static String launched(String url) throws InterruptedException {
        AdLoaderActivity gate = Robolectric.buildActivity(AdLoaderActivity.class, gate(url)).setup().get();
        Intent started = null;
        for (int i = 0; i < 1000 && started == null; i++) {
            idle(10);
            Thread.sleep(2);
            started = shadowOf(gate).getNextStartedActivity();
        }
        assertTrue(gate.isFinishing());
        return started.getStringExtra("mediaFileUrlOrPath");
    }

    @Test
    public void noFinalIntentCloses() {
        ads(false);
        // The gate is built without an intent, so there is no finalIntent to start.
        AdLoaderActivity gate = Robolectric.buildActivity(AdLoaderActivity.class).setup().get();
        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }
}
