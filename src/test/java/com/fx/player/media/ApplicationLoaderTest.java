/*
 * Checks application startup with ApplicationLoader as the application: a crash handler is
 * installed, the logger writes errors with their causes to app.log, and a failed config fetch
 * leaves ads off. The second test hands AdConfigResponseListener a reply directly. It checks that
 * the reply switches ads on, marks the config known and calls each waiting listener once.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bridge.UrlPatterns;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    @After
    public void resetAds() {
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
    }

    @Test
    @Config(application = ApplicationLoader.class)
    public void startInstallsCrashHandlerRunsLoggerAndFailedConfigLeavesAdsOff() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // The log line joins each exception and its cause with " <- ".
        UrlPatterns.logError(new IllegalStateException("outer", new RuntimeException("HTTP 403")));
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app.log");
        AdManager ads = AdManager.getInstance();
        // Polls for up to 2000 rounds, advancing the looper and sleeping so that the logger and
        // the config request can finish off the main thread.
        for (int i = 0; i < 2000 && (ads.configState != 3 || !log.isFile()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(AppLogger.running);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("java.lang.IllegalStateException: outer <- java.lang.RuntimeException: HTTP 403"));
        // The config host never resolves: the error path leaves ads off and the config known.
        assertEquals(3, ads.configState);
        assertFalse(ads.adsEnabled);
    }

    @Test
    public void configResponseSetsAdsAndNotifiesWaitingListenersOnce() throws Exception {
        AdManager ads = AdManager.getInstance();
        // Starts from state 2; the reply is expected to move it to 3.
        ads.configState = 2;
        List<Boolean> heard = new ArrayList<>();
        ads.configListeners.add(heard::add);

        new AdConfigResponseListener(13, ads, RuntimeEnvironment.getApplication()).onResponse(new JSONObject("{\"ads_enabled\":true}"));

        assertTrue(ads.adsEnabled);
        assertEquals(3, ads.configState);
        assertEquals(List.of(true), heard);
        // The listeners are dropped after being called, so a later reply would not call them
        // again.
        assertTrue(ads.configListeners.isEmpty());
        // Ads on: an interstitial is requested; the ads stand-in serves none.
        assertTrue(ads.interstitialLoading);
        // Running the main looper delivers the failed load, which clears interstitialLoading.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.interstitialLoading);
    }
}
