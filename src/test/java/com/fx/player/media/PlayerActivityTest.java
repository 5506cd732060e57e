/*
 * Builds PlayerActivity with the extras from p0Intent, reads its player field and drives the main
 * looper through MediaServer.runUntil or awaitReady until the player is READY or ENDED or reports
 * an error. Media comes from a local MediaServer serving HLS, from TsProvider through a content
 * uri, or from a temporary file. The checks cover the headers each request carried, the title and
 * loader views, the media item's uri and its DRM configuration.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.sun.net.httpserver.Headers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** The extras MainActivity puts for the "p0" target. */
    static Intent p0Intent(String url, String name, String license, int scheme, boolean local) {
        // Fixed header values, compared later with what the server received.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("mediaFileUrlOrPath", url)
                .putExtra("mediaFileName", name)
                .putExtra("userAgent", "FxTest/1.0")
                .putExtra("refererValue", "https://ref.example/page")
                .putExtra("cookie", "session=abc")
                .putExtra("originValue", "https://ref.example")
                .putExtra("drmLicenceUrl", license)
                .putExtra("isLocalFile", local)
                .putExtra("selectedDrmScheme", scheme);
    }

    @Test
    public void playsHlsWithItsHeadersShowsTheNameAndRevealsThePlayer() throws Exception {
        try (MediaServer server = new MediaServer()) {
            // 43 frames make each segment about one second of audio.
            server.serveHls("/live/index.m3u8", ".ts", 43);
            PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                    p0Intent(server.url("/live/index.m3u8"), "Evening news", "", 0, false)).setup().get();
            Player player = activity.player;
            // Fails the test on a player error, or if READY is never reached within runUntil's
            // limit.
            MediaServer.awaitReady(player);

            assertTrue(server.paths.toString(), server.paths.contains("/live/seg0.ts"));
            // Both the playlist and a segment request must carry all four headers, so they apply
            // to every request the player makes, not just the first.
            for (String path : new String[] {"/live/index.m3u8", "/live/seg0.ts"}) {
                Headers headers = server.headers.get(path);
                assertEquals("FxTest/1.0", headers.getFirst("User-Agent"));
                assertEquals("https://ref.example/page", headers.getFirst("Referer"));
                assertEquals("session=abc", headers.getFirst("Cookie"));
                assertEquals("https://ref.example", headers.getFirst("Origin"));
            }
            // The mediaFileName extra becomes the title text.
            assertEquals("Evening news", ((TextView) activity.findViewById(R.id.m3_title_text)).getText().toString());
            // Audio only, so no frame comes: 450 ms after READY the loader gives way to the controls.
            MediaServer.runUntil(() -> activity.findViewById(R.id.m3_center_loading_holder).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_center_controls).getVisibility());
        }
    }

    /** A content provider of the test's TS bytes; counts the opens. */
    public static class TsProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the instance; it is never reset, so the test only
         * checks that it is above zero.
         */
        static int opens;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // A fresh temporary file per open, since ParcelFileDescriptor.open needs a real
                // file.
                File file = File.createTempFile("clip", ".ts");
                Files.write(file.toPath(), MediaServer.tsSegment(0, 43));
                opens++;
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile declares no checked exceptions, so failures are wrapped.
                throw new IllegalStateException(e);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "video/mp2t"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void acceptsAContentUriAndPlaysAPathWithAHash() throws Exception {
        Robolectric.setupContentProvider(TsProvider.class, "fx.test.media");
        String content = "content://fx.test.media/video/7";
        PlayerActivity fromProvider = Robolectric.buildActivity(PlayerActivity.class,
                p0Intent(content, "clip", "", 0, true)).setup().get();
        // The content uri reaches the media item unchanged.
        assertEquals(content, fromProvider.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The player reads it through the content resolver, to its end (the clip has no PCR).
        Player fromProviderPlayer = fromProvider.player;
        MediaServer.runUntil(() -> fromProviderPlayer.getPlaybackState() == Player.STATE_ENDED || fromProviderPlayer.getPlayerError() != null);
        assertNull(fromProviderPlayer.getPlayerError());
        assertEquals(Player.STATE_ENDED, fromProviderPlayer.getPlaybackState());
        // At least one open shows that playback went through TsProvider.
        assertTrue(TsProvider.opens > 0);
        assertFalse(fromProvider.isFinishing());

        // Parsed as a URI, the '#' would start a fragment, so this checks that the raw path is
        // kept.
        File clip = new File(Files.createTempDirectory("videos").toFile(), "clip #1.ts");
        Files.write(clip.toPath(), MediaServer.tsSegment(0, 43));
        Player player = Robolectric.buildActivity(PlayerActivity.class,
                p0Intent(clip.getPath(), "clip", "", 0, true)).setup().get().player;
        // A path with a '#' plays to its end too.
        MediaServer.runUntil(() -> player.getPlaybackState() == Player.STATE_ENDED || player.getPlayerError() != null);
        assertNull(player.getPlayerError());
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    }

    @Test
    public void drmSchemeAndLicenseReachTheMediaItem() {
        String license = "https://license.example/get";
        // Each row holds the scheme extra, the licence url, the expected UUID and the expected
        // licence uri; 1 maps to PlayReady, 2 to ClearKey.
        Object[][] cases = {
                {1, license, C.PLAYREADY_UUID, license},
                {2, license, C.CLEARKEY_UUID, license},
        };
        for (Object[] c : cases) {
            PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                    p0Intent("http://127.0.0.1:9/v/index.mpd", "drm", (String) c[1], (int) c[0], false)).setup().get();
            MediaItem.DrmConfiguration drm = activity.player.getCurrentMediaItem().localConfiguration.drmConfiguration;
            assertEquals((UUID) c[2], drm.scheme);
            assertEquals(c[3], drm.licenseUri == null ? null : drm.licenseUri.toString());
            // Each activity is finished before the next case builds another.
            activity.finish();
        }
        // Scheme 1 with an empty licence url yields no DRM configuration at all.
        PlayerActivity clear = Robolectric.buildActivity(PlayerActivity.class,
                p0Intent("http://127.0.0.1:9/v/index.mpd", "clear", "", 1, false)).setup().get();
        assertNull(clear.player.getCurrentMediaItem().localConfiguration.drmConfiguration);
    }
}
