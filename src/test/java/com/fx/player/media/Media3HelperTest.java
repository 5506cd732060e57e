package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.hls.HlsManifest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Media3HelperTest {
    static final String MPD = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\""
            + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"><Period><AdaptationSet"
            + " mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\"><Representation id=\"a\" bandwidth=\"64000\""
            + " audioSamplingRate=\"44100\"><BaseURL>a.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>"
            + "</AdaptationSet></Period></MPD>";

    static Media3Helper helperOnThePlayerLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.player);
        return new Media3Helper(activity, activity.findViewById(R.id.playerView));
    }

    static PlaybackException awaitError(Player player) throws InterruptedException {
        MediaServer.runUntil(() -> player.getPlayerError() != null);
        return player.getPlayerError();
    }

    @Test
    public void hlsWhenForcedOrTsFirstAndDashForMpdUrls() throws Exception {
        try (MediaServer server = new MediaServer()) {
            Media3Helper helper = helperOnThePlayerLayout();
            // A playlist behind a URL without extension is no container of its own...
            server.serveHls("/live/stream", ".ts", 43);
            helper.initializePlayerWithLicense(server.url("/live/stream"), "", "");
            assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, awaitError(helper.exoPlayer).errorCode);
            // ...but plays as HLS when forced.
            helper.setForceHlsPlaylist(true);
            helper.initializePlayerWithLicense(server.url("/live/stream"), null, null);
            MediaServer.awaitReady(helper.exoPlayer);
            assertTrue(helper.exoPlayer.getCurrentManifest() instanceof HlsManifest);

            // Segments too short for the TS sniffer, named .mp4: only TS-first extraction reads them.
            server.serveHls("/short/stream", ".mp4", 3);
            helper.initializePlayerWithLicense(server.url("/short/stream"), "", "");
            // (By default the name picks the fragmented-MP4 extractor, which runs out of data.)
            assertTrue(awaitError(helper.exoPlayer).getCause() instanceof EOFException);
            helper.setForceTsExtractorForHls(true);
            helper.initializePlayerWithLicense(server.url("/short/stream"), "", "");
            MediaServer.awaitReady(helper.exoPlayer);

            helper.setForceHlsPlaylist(false);
            server.bodies.put("/vod/index.mpd", MPD.getBytes(StandardCharsets.UTF_8));
            helper.initializePlayerWithLicense(server.url("/vod/index.mpd?token=1"), "", "");
            MediaServer.runUntil(() -> helper.exoPlayer.getCurrentManifest() != null);
            assertTrue(helper.exoPlayer.getCurrentManifest() instanceof DashManifest);
        }
    }

    @Test
    public void clearKeyDropsTheUrlSuffixAndAnswersKidKeyPairsLocally() throws Exception {
        Media3Helper helper = helperOnThePlayerLayout();
        String keys = "0123456789abcdef0123456789abcdef:00112233445566778899aabbccddeeff,AAECAw:BAUGBw";
        helper.initializePlayerWithClearKey("http://127.0.0.1:9/v/index.mpd|User-Agent=x", keys, "clearkey");
        MediaItem.LocalConfiguration item = helper.exoPlayer.getCurrentMediaItem().localConfiguration;
        assertEquals("http://127.0.0.1:9/v/index.mpd", item.uri.toString());
        assertEquals(C.CLEARKEY_UUID, item.drmConfiguration.scheme);
        assertNull(item.drmConfiguration.licenseUri);

        // The local license: hex ids and keys become base64url, base64url ones stay.
        JSONObject license = new JSONObject(new String(Media3Helper.clearKeyLicense(keys), StandardCharsets.UTF_8));
        assertEquals("temporary", license.getString("type"));
        JSONArray set = license.getJSONArray("keys");
        assertEquals(2, set.length());
        assertEquals("oct", set.getJSONObject(0).getString("kty"));
        assertEquals("ASNFZ4mrze8BI0VniavN7w", set.getJSONObject(0).getString("kid"));
        assertEquals("ABEiM0RVZneImaq7zN3u_w", set.getJSONObject(0).getString("k"));
        assertEquals("AAECAw", set.getJSONObject(1).getString("kid"));
        assertEquals("BAUGBw", set.getJSONObject(1).getString("k"));
    }
}
