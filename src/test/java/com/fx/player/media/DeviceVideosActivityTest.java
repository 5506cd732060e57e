package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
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

    /** The device's media store: one SQLite table of videos, queried as asked. */
    public static class MediaStoreProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, duration INTEGER,"
                    + " _size INTEGER, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("video", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("video", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void addVideo(String name, long taken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, 61000);
        values.put(MediaStore.Video.Media.SIZE, 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    static DeviceVideosActivity withVideos() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        addVideo("Beach.mp4", 1000);
        addVideo("Birthday.mp4", 3000);
        addVideo("beach party.mkv", 2000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        return Robolectric.buildActivity(DeviceVideosActivity.class).setup().get();
    }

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

        activity.searchView.setQuery("BEACH", false);
        assertEquals(List.of("beach party.mkv", "Beach.mp4"), shown(activity));
        activity.searchView.setQuery("", false);
        assertEquals(List.of("Birthday.mp4", "beach party.mkv", "Beach.mp4"), shown(activity));
    }

    @Test
    public void aTapPlaysTheVideoBehindTheAdsGate() {
        DeviceVideosActivity activity = withVideos();
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent gate = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdLoaderActivity.class.getName(), gate.getComponent().getClassName());
        Intent player = gate.getParcelableExtra("finalIntent");
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("content://media/external/video/media/2", player.getStringExtra("mediaFileUrlOrPath"));
        assertEquals("Birthday.mp4", player.getStringExtra("mediaFileName"));
        assertTrue(player.getBooleanExtra("isLocalFile", false));
    }

    @Test
    public void deniedPermissionShowsWhyAndSearchStaysHarmless() {
        DeviceVideosActivity activity = Robolectric.buildActivity(DeviceVideosActivity.class).setup().get();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied. Cannot load videos.", ShadowToast.getTextOfLatestToast());
        assertEquals("Permission required to load videos.", activity.emptyText.getText().toString());
        assertEquals(View.VISIBLE, activity.emptyText.getVisibility());
        activity.searchView.setQuery("beach", true);
    }
}
