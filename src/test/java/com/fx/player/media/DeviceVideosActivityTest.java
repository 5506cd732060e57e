/*
 * Robolectric tests for DeviceVideosActivity. withVideos puts three rows into the MediaStore
 * provider and grants READ_MEDIA_VIDEO before building the activity, so the activity lists the
 * videos at once. shown reads the names straight from the adapter. The tests cover the list order,
 * search filtering, the tap intent (AdLoaderActivity wrapping PlayerActivity) and, with no grant,
 * the request and the denial messages.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceVideosActivityTest {

    /**
     * The third argument orders the list: Birthday (3000) is newest, then "beach party" (2000),
     * then Beach (1000). Rows get ids in the order they are added, so Birthday is id 2.
     */
    static DeviceVideosActivity withVideos() {
        MediaStoreProvider.install();
        MediaStoreProvider.addVideo("Beach.mp4", 61000, 1000);
        MediaStoreProvider.addVideo("Birthday.mp4", 61000, 3000);
        MediaStoreProvider.addVideo("beach party.mkv", 61000, 2000);
        // Granting before the activity is built means setup finds the permission already held and
        // loads the videos.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        return Robolectric.buildActivity(DeviceVideosActivity.class).setup().get();
    }

    /**
     * The size assertion ties adapter.videos to getItemCount, so a filter that changes only one of
     * them fails here.
     */
    static List<String> shown(DeviceVideosActivity activity) {
        List<String> names = new ArrayList<>();
        for (VideoItem video : activity.adapter.videos) names.add(video.name);
        assertEquals(names.size(), activity.adapter.getItemCount());
        return names;
    }

    @Test
    public void listsNewestFirstAndSearchFiltersByNameIgnoringCase() {
        DeviceVideosActivity activity = withVideos();
        assertEquals(List.of("Birthday.mp4", "beach party.mkv", "Beach.mp4"), shown(activity));
        assertEquals(View.GONE, activity.emptyText.getVisibility());

        // "BEACH" matches both beach names despite the case difference. The newest-first order is
        // kept. false only changes the text and does not submit it.
        activity.searchView.setQuery("BEACH", false);
        assertEquals(List.of("beach party.mkv", "Beach.mp4"), shown(activity));
        // An empty query brings back all three videos.
        activity.searchView.setQuery("", false);
        assertEquals(List.of("Birthday.mp4", "beach party.mkv", "Beach.mp4"), shown(activity));
    }

    @Test
    public void aTapPlaysTheVideoBehindTheAdsGate() {
        DeviceVideosActivity activity = withVideos();
        // Position 0 is the newest video, Birthday.mp4.
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent gate = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdLoaderActivity.class.getName(), gate.getComponent().getClassName());
        Intent player = gate.getParcelableExtra("finalIntent");
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the content URI of the row, not a file path, and isLocalFile marks it as
        // on-device.
        assertEquals("content://media/external/video/media/2", player.getStringExtra("mediaFileUrlOrPath"));
        assertEquals("Birthday.mp4", player.getStringExtra("mediaFileName"));
        assertTrue(player.getBooleanExtra("isLocalFile", false));
    }

    @Test
    public void deniedPermissionShowsWhy() {
        // No permission is granted here, so setup has to ask for it.
        DeviceVideosActivity activity = Robolectric.buildActivity(DeviceVideosActivity.class).setup().get();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Delivers the denial with the same request code 101 the activity used.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied. Cannot load videos.", ShadowToast.getTextOfLatestToast());
        // The empty text changes to explain why the list is blank.
        assertEquals("Permission required to load videos.", activity.emptyText.getText().toString());
        assertEquals(View.VISIBLE, activity.emptyText.getVisibility());
    }
}
