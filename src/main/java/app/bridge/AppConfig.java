/*
 * Reads the device's videos from MediaStore and turns each cursor row into a LocalVideo, keeping
 * the row order of the query.
 */
package app.bridge;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public final class AppConfig {
    private AppConfig() {
    }

    /**
     * The device's videos from MediaStore, newest first. A null cursor gives an empty list; any
     * exception (for example a missing permission) reaches the caller.
     */
    public static ArrayList<LocalVideo> loadLocalVideos(Context context) {
        ArrayList<LocalVideo> videos = new ArrayList<>();
        // Only these five columns are fetched; each is looked up by name below rather than by
        // position.
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED,
        };
        // Sorted by DATE_TAKEN descending. Try-with-resources closes the cursor on normal return
        // and on an exception alike.
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
            if (cursor == null) {
                return videos;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
            // result, which ends the whole load.
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            while (cursor.moveToNext()) {
                // The row id is appended to EXTERNAL_CONTENT_URI, so id 42 gives that URI with
                // "/42" added. The result is a content URI string, not a file system path.
                String path = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idCol)).toString();
                videos.add(new LocalVideo(path, cursor.getString(nameCol), cursor.getLong(durCol),
                        cursor.getLong(sizeCol), cursor.getLong(dateCol)));
            }
        }
        return videos;
    }
}
