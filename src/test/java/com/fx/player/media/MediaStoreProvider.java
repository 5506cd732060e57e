/*
 * Stands in for the media store: install registers a fresh instance under MediaStore's authority,
 * addVideo inserts rows through the application's resolver, and app code querying MediaStore reads
 * them back from an in-memory table. Setting the static failure makes every query throw it until
 * the next install clears it.
 */
package com.fx.player.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's media store for tests and the start command: one SQLite table of videos, queried as
 * asked, or a failure when one is set.
 */
public class MediaStoreProvider extends ContentProvider {
    static RuntimeException failure;
    SQLiteDatabase db;

    /** Registers the store for MediaStore's authority; returns nothing to keep (the resolver finds it). */
    static void install() {
        failure = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    static void addVideo(String name, long durationMs, long takenMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.SIZE, 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, takenMs);
        // Stored in seconds: takenMs 5000 becomes 5.
        values.put(MediaStore.Video.Media.DATE_ADDED, takenMs / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each install starts empty.
        db = SQLiteDatabase.create(null);
        // Column names equal the MediaStore constants addVideo uses, so values and projections
        // need no mapping.
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, duration INTEGER,"
                + " _size INTEGER, datetaken INTEGER, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (failure != null) throw failure;
        // The uri is ignored; every query reads this one table.
        return db.query("video", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the given uri; the first video gets id 1.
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
