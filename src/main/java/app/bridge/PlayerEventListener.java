/*
 * Drives loading overlays and player-view visibility on a Media3Helper from Media3 Player.Listener
 * callbacks. Ready, playing and first-frame events move the helper from its initial loader to the
 * visible player view. Buffering shows either the loader or the rebuffering overlay. Errors hide
 * the loader before the exception is handed to the helper's retry method.
 */
package app.bridge;

import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import com.fx.player.media.Media3Helper;

// Forwards player events to the helper only while this listener's generation is still the current one.
public final class PlayerEventListener implements Player.Listener {
    /**
     * Fixed at construction and never updated, so once helper.playerGeneration changes, this
     * instance stays silent for good.
     */
    public final int generation;
    public final Media3Helper helper;

    public PlayerEventListener(Media3Helper helper, int generation) {
        this.helper = helper;
        this.generation = generation;
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        Media3Helper media3Helper = helper;
        int listenerGeneration = generation;
        if (listenerGeneration != media3Helper.playerGeneration) {
            return;
        }
        // Before the first frame the full loader is shown; after it, only the rebuffering overlay.
        if (playbackState == Player.STATE_BUFFERING) {
            if (media3Helper.shouldShowInitialLoader()) {
                media3Helper.showLoadingOverlay();
            } else {
                media3Helper.showRebufferingOverlay();
            }
        } else {
            if (playbackState == Player.STATE_READY) {
                if (media3Helper.shouldShowInitialLoader()) {
                    // The player view is shown while the loader stays up. After 450 ms a
                    // ControllerRevealTask built with this listener, its generation and 0 runs on
                    // the view's thread, and nothing is posted when playerView is null.
                    media3Helper.showPlayerViewKeepLoading();
                    View view = media3Helper.playerView;
                    if (view != null) {
                        view.postDelayed(new ControllerRevealTask(this, listenerGeneration, 0), 450L);
                    }
                } else {
                    media3Helper.hideLoadingOverlay();
                }
                // Runs on every READY, whichever branch was taken above, so the top overlay stays
                // stacked above the player view.
                media3Helper.keepTopOverlayAbovePlayer();
                return;
            }
            // Only STATE_ENDED goes on; STATE_IDLE returns here.
            if (playbackState != Player.STATE_ENDED) {
                return;
            }
            // ENDED marks the first frame as rendered and drops the loader even if no frame was
            // ever reported.
            media3Helper.markFirstFrameRendered();
            media3Helper.hideLoadingOverlay();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        Media3Helper media3Helper = helper;
        int listenerGeneration = generation;
        if (listenerGeneration != media3Helper.playerGeneration) {
            return;
        }
        // The loader is hidden before the exception is passed on, so it comes down whatever the
        // retry call decides.
        media3Helper.hideLoadingOverlay();
        media3Helper.tryRetryWorkerUrlWithAlternateIpFamily(playbackException);
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        Media3Helper media3Helper = helper;
        int listenerGeneration = generation;
        if (listenerGeneration != media3Helper.playerGeneration) {
            return;
        }
        // Playing alone is not enough. The player view is revealed only once the player reports a
        // video size with positive width and height.
        if (isPlaying && media3Helper.shouldShowInitialLoader()) {
            // Any throwable from reading the player or updating the UI is swallowed, which leaves
            // the overlays as they were.
            try {
                Player exoPlayer = media3Helper.exoPlayer;
                VideoSize videoSize = exoPlayer == null ? null : exoPlayer.getVideoSize();
                if (videoSize != null && videoSize.width > 0 && videoSize.height > 0) {
                    media3Helper.markFirstFrameRendered();
                    media3Helper.showPlayerViewAndHideLoading();
                    media3Helper.keepTopOverlayAbovePlayer();
                }
            } catch (Throwable throwable) {
            }
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Media3Helper media3Helper = helper;
        int listenerGeneration = generation;
        if (listenerGeneration != media3Helper.playerGeneration) {
            return;
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        Media3Helper media3Helper = helper;
        int listenerGeneration = generation;
        if (listenerGeneration != media3Helper.playerGeneration) {
            return;
        }
        // Shows the player view and hides the loader without the shouldShowInitialLoader check the
        // other callbacks make.
        media3Helper.showPlayerViewAndHideLoading();
        media3Helper.keepTopOverlayAbovePlayer();
    }

}
