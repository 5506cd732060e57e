/*
 * A PlayerView that forwards player errors to an OnPlayerErrorListener through a
 * PlayerErrorForwarder it registers on the current player, and lets callers change the icon of the
 * exo_track button. setOnPlayerErrorListener attaches only to the player set at that moment, so it
 * must be called after the player is set. onDetachedFromWindow unregisters the forwarder so the
 * player stops calling it once the view leaves the window.
 */
package com.fx.player.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import app.bridge.OnPlayerErrorListener;
import app.bridge.PlayerErrorForwarder;

public class CustomPlayerView extends PlayerView {
    public static final int DEFAULT_VALUE;
    public OnPlayerErrorListener errorListener;
    public PlayerErrorForwarder internalListener;
    /**
     * Player the forwarder is currently registered on; null when nothing is registered.
     */
    public Player attachedPlayer;
    public int trackHeight;

    static {
        DEFAULT_VALUE = 0;
    }

    public CustomPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        this.trackHeight = 0;
        setControllerAutoShow(true);
    }

    public static void updateTrackIcon(CustomPlayerView customPlayerView, int iconResId) {
        customPlayerView.setTrackImageViewIcon(iconResId);
    }

    private void setTrackImageViewIcon(int iconResId) {
        // If the layout has no exo_track view, findViewById returns null and the icon is left
        // unchanged.
        ImageView imageView = (ImageButton) findViewById(R.id.exo_track);
        if (imageView != null) {
            imageView.setImageResource(iconResId);
        }
    }

    public int getTrackHeight() {
        return this.trackHeight;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        Player player;
        PlayerErrorForwarder forwarder;
        // Both must be set, because a forwarder is only ever registered together with
        // attachedPlayer; any failure while removing is ignored so detaching always completes.
        if ((player = this.attachedPlayer) != null && (forwarder = this.internalListener) != null) {
            try {
                player.removeListener(forwarder);
            } catch (Throwable th) {
            }
        }
        this.attachedPlayer = null;
        super.onDetachedFromWindow();
    }

    public void setOnPlayerErrorListener(OnPlayerErrorListener listener) {
        Player attached;
        PlayerErrorForwarder forwarder;
        this.errorListener = listener;
        Player player = getPlayer();
        // Unregisters from the previous player first, so calling this again, or calling it with a
        // new player, never leaves the forwarder registered twice.
        if ((attached = this.attachedPlayer) != null && (forwarder = this.internalListener) != null) {
            try {
                attached.removeListener(forwarder);
            } catch (Throwable th) {
            }
        }
        this.attachedPlayer = null;
        if (player != null) {
            // One forwarder is created lazily and reused for every player this view attaches to.
            if (this.internalListener == null) {
                this.internalListener = new PlayerErrorForwarder(this);
            }
            player.addListener(this.internalListener);
            // If getPlayer() returned null, attachedPlayer stays null and errors are not forwarded
            // until this is called again with a player set.
            this.attachedPlayer = player;
        }
    }
}
