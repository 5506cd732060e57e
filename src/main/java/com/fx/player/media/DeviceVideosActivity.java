/*
 * Lists the device's shared-storage videos, newest taken first, once read permission is granted.
 * On Android 13 and newer it asks for READ_MEDIA_VIDEO, and on older versions for
 * READ_EXTERNAL_STORAGE. The answer returns through onRequestPermissionsResult under request code
 * 101. loadVideos reads id, name and duration for each row, builds a content URI from the id and
 * gives the list to a new VideoAdapter. The search view gets its query listener whether or not
 * loading has happened yet.
 */
package com.fx.player.media;

import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import callbacks.CallbackTask;
import listeners.AdSearchListener;

public class DeviceVideosActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public SearchView searchView;
    public TextView emptyText;
    public VideoAdapter adapter;
    /**
     * Final and reused: each loadVideos call clears it, and the adapter holds it by reference.
     */
    public final ArrayList<VideoItem> videos = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558432);

        recyclerView = findViewById(2131362331);
        searchView = findViewById(2131362356);
        emptyText = findViewById(2131362440);

        Toolbar toolbar = findViewById(2131362482);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // زر الرجوع
            getSupportActionBar().show();
        }

        String permission;
        // TIRAMISU is API 33, where the broad storage permission was split into media-specific
        // ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = android.Manifest.permission.READ_MEDIA_VIDEO;
        } else {
            permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        // If permission is already granted the videos load now; otherwise loading waits for the
        // permission callback.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 101);
        } else {
            loadVideos();
        }

        searchView.setOnQueryTextListener(new AdSearchListener(this));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadVideos();
            } else {
                Toast.makeText(this, "Permission denied. Cannot load videos.", Toast.LENGTH_SHORT).show();
                emptyText.setText("Permission required to load videos.");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public final void loadVideos() {
        videos.clear();
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
        };

        // try-with-resources closes the cursor even when an exception is thrown. The query may
        // also return null, and then no rows are read.
        try (Cursor cursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC"
        )) {
            if (cursor != null) {
                // getColumnIndexOrThrow throws if a column is missing. The catch below then keeps
                // whatever rows were already added.
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idCol);
                    String name = cursor.getString(nameCol);
                    long duration = cursor.getLong(durCol);
                    // The row id is added to the video collection URI, giving a content URI for
                    // that single file.
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                    videos.add(new VideoItem(name, duration, contentUri));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a failed query or zero rows leaves the list empty, so the message shows, the
        // recycler is hidden and no adapter is set.
        if (videos.isEmpty()) {
            emptyText.setText("لا توجد فيديوهات على الجهاز.");
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Clicks on rows go to a CallbackTask created with code 16 and bound to this activity.
            CallbackTask listener = new CallbackTask(16, this);

            VideoAdapter videoAdapter = new VideoAdapter();
            videoAdapter.context = this;
            videoAdapter.videos = videos;
            // unfiltered copy kept for search filtering
            videoAdapter.allVideos = new ArrayList<>(videos);
            videoAdapter.clickListener = listener;
            adapter = videoAdapter;
            recyclerView.setAdapter(videoAdapter);
        }
    }
}
