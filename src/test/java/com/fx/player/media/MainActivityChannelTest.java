/*
 * Calls each method of the channel through ChannelCalls.call on a MainActivity built with
 * Robolectric. The tests read the Reply the handler fills in and the intents it starts.
 * getLocalVideos answers later than the call, so its test pumps the main looper and sleeps with
 * awaitReply until done. MediaStoreProvider.failure is static, so its test resets it in a finally
 * block. Intents come back through shadowOf(activity).getNextStartedActivity, which returns null
 * when nothing was started.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each method of com.fx.player/channel, delivered through the handler MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelTest {

    /**
     * setup runs the activity through create, start and resume, so the channel handler exists
     * before any call.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        // An intent without extras, so there is nothing for checkInitialIntent to route.
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void checkInitialIntentRoutesTheStartIntentOnceThenAnswersNull() {
        // With no url extra, checkInitialIntent answers success with null.
        assertNull(ChannelCalls.call(start(), "checkInitialIntent", null).value);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "https://example.org/live.m3u8").putExtra("title", "News");
        MainActivity activity = start(intent);
        // The start intent's url and title come back as a Map that names the route under
        // "routeTo".
        ChannelCalls.Reply first = ChannelCalls.call(activity, "checkInitialIntent", null);
        Map<?, ?> route = (Map<?, ?>) first.value;
        assertEquals("player_activity_manager", route.get("routeTo"));
        assertEquals("https://example.org/live.m3u8", route.get("url"));
        assertEquals("News", route.get("title"));
        // A second call on the same activity answers null, so the start intent is routed only
        // once.
        ChannelCalls.Reply second = ChannelCalls.call(activity, "checkInitialIntent", null);
        assertTrue(second.done);
        assertNull(second.value);
    }

    /**
     * Builds one full argument map. Each target below reads only the keys it needs, under its own
     * extra names.
     */
    private static Map<String, Object> launch(String target) {
        Map<String, Object> args = new HashMap<>();
        args.put("targetPlayer", target);
        args.put("url", "https://example.org/v.mpd");
        args.put("title", "Film");
        args.put("useragent", "UA/1");
        args.put("referer", "https://example.org/");
        args.put("cookie", "c=1");
        args.put("origin", "https://example.org");
        args.put("key", "https://license.example.org/");
        args.put("scheme", "ClearKey");
        return args;
    }

    @Test
    public void launchNativePlayerStartsEachTargetWithTheExtrasItReads() {
        MainActivity activity = start();

        Map<String, Object> p0 = launch("p0");
        // isLocal is copied into the boolean extra isLocalFile.
        p0.put("isLocal", true);
        assertEquals(Boolean.TRUE, ChannelCalls.call(activity, "launchNativePlayer", p0).value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.org/v.mpd", intent.getStringExtra("mediaFileUrlOrPath"));
        assertEquals("Film", intent.getStringExtra("mediaFileName"));
        assertEquals("UA/1", intent.getStringExtra("userAgent"));
        assertEquals("https://example.org/", intent.getStringExtra("refererValue"));
        assertEquals("https://example.org", intent.getStringExtra("originValue"));
        assertEquals("https://license.example.org/", intent.getStringExtra("drmLicenceUrl"));
        assertTrue(intent.getBooleanExtra("isLocalFile", false));
        // The "ClearKey" scheme string arrives as the int extra selectedDrmScheme, 2 here. The -1
        // default would show that the extra is missing.
        assertEquals(2, intent.getIntExtra("selectedDrmScheme", -1));
        // The p0 intent carries FLAG_ACTIVITY_NEW_TASK; the player1 intent below does not.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Map<String, Object> player1 = launch("player1");
        player1.put("isInternal", true);
        // force_hls is sent as the string "true" and arrives as a boolean extra.
        player1.put("force_hls", "true");
        // Header values are turned into strings: the Integer 7 becomes "7" in the Serializable
        // map.
        player1.put("headers", Map.of("X-Token", 7));
        player1.put("servers_json", "[{\"url\":\"https://b.example.org/b.m3u8\"}]");
        // An integer id is passed on as the string "42".
        player1.put("source_channel_id", 42);
        assertEquals(Boolean.TRUE, ChannelCalls.call(activity, "launchNativePlayer", player1).value);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Media3PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.org/v.mpd", intent.getStringExtra("url"));
        assertEquals("UA/1", intent.getStringExtra("useragent"));
        assertEquals("ClearKey", intent.getStringExtra("scheme"));
        assertTrue(intent.getBooleanExtra("force_hls", false));
        assertEquals(Map.of("X-Token", "7"), intent.getSerializableExtra("headers"));
        assertEquals("[{\"url\":\"https://b.example.org/b.m3u8\"}]", intent.getStringExtra("servers_json"));
        assertEquals("42", intent.getStringExtra("source_channel_id"));
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The three page targets all copy the arguments under their own names (url, title,
        // useragent, referer, cookie, origin).
        Map<String, Class<?>> pages = Map.of("youtube", YoutubeActivity.class, "okru", OkRuActivity.class,
                "iframe", WebActivity.class);
        for (Map.Entry<String, Class<?>> page : pages.entrySet()) {
            assertEquals(Boolean.TRUE, ChannelCalls.call(activity, "launchNativePlayer", launch(page.getKey())).value);
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(page.getValue().getName(), intent.getComponent().getClassName());
            assertEquals("https://example.org/v.mpd", intent.getStringExtra("url"));
            assertEquals("Film", intent.getStringExtra("title"));
            assertEquals("UA/1", intent.getStringExtra("useragent"));
            assertEquals("https://example.org/", intent.getStringExtra("referer"));
            assertEquals("c=1", intent.getStringExtra("cookie"));
            assertEquals("https://example.org", intent.getStringExtra("origin"));
        }

        // An unknown target answers false and starts no activity.
        assertEquals(Boolean.FALSE, ChannelCalls.call(activity, "launchNativePlayer", launch("vlc")).value);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Arguments that are not a Map get an INVALID_ARGS error, and again nothing starts.
        ChannelCalls.Reply notMap = ChannelCalls.call(activity, "launchNativePlayer", "p0");
        assertEquals("INVALID_ARGS", notMap.code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Runs at most 500 rounds of 10 ms on the main looper plus 2 ms of real sleep. Posted
     * main-thread work and background threads can then both progress. It returns the Reply as it
     * stands, done or not.
     */
    private static ChannelCalls.Reply awaitReply(ChannelCalls.Reply reply) throws InterruptedException {
        for (int i = 0; i < 500 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        return reply;
    }

    @Test
    public void getLocalVideosAnswersMediaStoreRowsLaterAndErrorWhenTheQueryFails() throws Exception {
        MediaStoreProvider.install();
        // The third argument is in milliseconds, and the reply's date is in seconds: 1700000000000
        // ms becomes 1700000000. The reply's size of 1000 and its path with id 1 are what the
        // provider reports for the first row.
        MediaStoreProvider.addVideo("beach.mp4", 61000L, 1700000000000L);
        MainActivity activity = start();
        try {
            ChannelCalls.Reply reply = ChannelCalls.call(activity, "getLocalVideos", null);
            List<?> videos = (List<?>) awaitReply(reply).value;
            Map<String, Object> expected = new HashMap<>();
            expected.put("path", "content://media/external/video/media/1");
            expected.put("title", "beach.mp4");
            expected.put("duration", 61000L);
            expected.put("size", 1000L);
            expected.put("date", 1700000000L);
            assertEquals(List.of(expected), videos);

            // The provider throws this exception from its query. The handler answers code "ERROR"
            // with the exception's message.
            MediaStoreProvider.failure = new SecurityException("no READ_MEDIA_VIDEO");
            ChannelCalls.Reply error = awaitReply(ChannelCalls.call(activity, "getLocalVideos", null));
            assertEquals("ERROR", error.code);
            assertEquals("no READ_MEDIA_VIDEO", error.message);
        } finally {
            // failure is static, so it is cleared even when an assertion fails, so that later
            // tests query normally.
            MediaStoreProvider.failure = null;
        }
    }

    @Test
    public void vpnLogAndUnknownMethods() {
        MainActivity activity = start();
        // With no VPN transport on the active network, the answer is false.
        assertEquals(Boolean.FALSE, ChannelCalls.call(activity, "checkVpnNative", null).value);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Giving the active network VPN transport capabilities makes the next check answer true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        assertEquals(Boolean.TRUE, ChannelCalls.call(activity, "checkVpnNative", null).value);

        assertEquals(Boolean.TRUE, ChannelCalls.call(activity, "writeLog", Map.of("tag", "t", "message", "m")).value);
        // A non-Map argument to writeLog answers false.
        assertEquals(Boolean.FALSE, ChannelCalls.call(activity, "writeLog", "m").value);
        assertEquals("", ChannelCalls.call(activity, "getLogPath", null).value);

        // A method the handler does not know gets notImplemented.
        assertTrue(ChannelCalls.call(activity, "openSettings", null).notImplemented);
        // A null method name ends in a JAVA_ERROR error reply rather than an exception escaping
        // call.
        assertEquals("JAVA_ERROR", ChannelCalls.call(activity, null, null).code);
    }
}
