/*
 * Immutable: the fields are final and set only in the constructor. VideoAdapter uses name and
 * duration for a row and passes the whole item to its click callback.
 */
package com.fx.player.media;

import android.net.Uri;

/** A video of the device: display name, duration in ms, content URI. */
public class VideoItem {
    public final String name;
    public final long duration;
    public final Uri contentUri;

    public VideoItem(String name, long duration, Uri contentUri) {
        this.name = name;
        this.duration = duration;
        this.contentUri = contentUri;
    }
}
