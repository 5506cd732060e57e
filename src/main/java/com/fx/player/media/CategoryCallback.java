/*
 * Starts playback of a tapped saved link. It wraps a PlayerActivity intent inside an
 * AdLoaderActivity intent, so the ads gate opens first and launches the player itself.
 */
package com.fx.player.media;

import android.content.Intent;

/**
 * Kind 28: a tapped saved link plays in PlayerActivity behind the ads gate.
 */
public final class CategoryCallback {
    public final int kind;
    public final Object target;

    public CategoryCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onItemClick(QrEntry entry) {
        switch (kind) {
            default:
                CategoryActivity activity = (CategoryActivity) target;
                Intent player = new Intent(activity, PlayerActivity.class);
                // Only the link is passed; unlike the device-video path, no name and no local-file
                // flag are set.
                player.putExtra("mediaFileUrlOrPath", entry.url);
                Intent gate = new Intent(activity, AdLoaderActivity.class);
                gate.putExtra("finalIntent", player);
                activity.startActivity(gate);
                return;
        }
    }
}
