/*
 * Reacts to player events for one Media3h holder. It switches the holder's views between loading,
 * ready and controls-only layouts, and reloads failed streams using a different IP version. Each
 * callback first compares its captured playerIndex with media3h.playerGeneration and returns early
 * when they differ. This means events from a player that has since been replaced change nothing.
 * The callbacks read and write shared holder fields (stopped, playing, retryCount, ipVersion) and
 * call its view helpers.
 */
package app.bridge;

import android.net.Uri;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.PlayerView;

import com.fx.player.media.Media3h;

import java.util.Locale;
import java.util.regex.Pattern;

public final class PlaybackListener implements Player.Listener {
    public final Media3h media3h;
    /**
     * Generation of the player this listener was created for, checked against the holder on every
     * event.
     */
    public final int playerIndex;

    public PlaybackListener(Media3h media3h, int playerIndex) {
        this.media3h = media3h;
        this.playerIndex = playerIndex;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        Media3h media3h = this.media3h;
        // Acts only when playback has started, the holder is active, and this listener belongs to
        // the current player.
        if (this.playerIndex != media3h.playerGeneration || !isPlaying || !media3h.isActive()) {
            return;
        }
        try {
            Player player = media3h.player;
            VideoSize videoSize = player == null ? null : player.getVideoSize();
            // A positive width and height is required. A zero or missing video size leaves the
            // layout untouched, and any exception here is swallowed so the callback never throws
            // back into the player.
            if (videoSize != null && videoSize.width > 0 && videoSize.height > 0) {
                media3h.stopped = true;
                media3h.playing = false;
                PlayerView playerView = media3h.playerView;
                if (playerView != null) {
                    playerView.setVisibility(0);
                }
                media3h.showControlsOnly();
                media3h.bringOverlaysToFront();
            }
        } catch (Throwable unused) {
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        Media3h media3h = this.media3h;
        int playerIndex = this.playerIndex;
        if (playerIndex != media3h.playerGeneration) {
            return;
        }
        // State 2 is Player.STATE_BUFFERING. An active holder delegates to updateLoadingState.
        // Otherwise the center spinner is hidden and the full loading overlay and its bar are
        // raised on top.
        if (playbackState == 2) {
            if (media3h.isActive()) {
                media3h.updateLoadingState();
                return;
            }
            media3h.ensureViews();
            View centerLoadingHolder = media3h.centerLoadingHolder;
            if (centerLoadingHolder != null) centerLoadingHolder.setVisibility(8);
            View centerProgressBar = media3h.centerProgressBar;
            if (centerProgressBar != null) centerProgressBar.setVisibility(8);
            View loadingOverlay = media3h.loadingOverlay;
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(0);
                media3h.loadingOverlay.bringToFront();
            }
            View loadingProgressBar = media3h.loadingProgressBar;
            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(0);
                media3h.loadingProgressBar.bringToFront();
            }
            media3h.bringOverlaysToFront();
        } else if (playbackState == 3) {
            if (media3h.isActive()) {
                if (media3h.isActive()) {
                    media3h.ensureViews();
                    PlayerView playerView = media3h.playerView;
                    if (playerView != null) {
                        playerView.setVisibility(0);
                        try {
                            // A show timeout of 0 keeps the controller from auto-hiding. Failures
                            // are ignored so the layout switch below still runs.
                            playerView.setControllerShowTimeoutMs(0);
                            playerView.showController();
                        } catch (Throwable unused) {
                        }
                    }
                    // Once ready, the loading overlay, its bar and the center controls are hidden,
                    // and the center loading holder and its bar are shown.
                    media3h.ensureViews();
                    View loadingOverlay = media3h.loadingOverlay;
                    if (loadingOverlay != null) loadingOverlay.setVisibility(8);
                    View loadingProgressBar = media3h.loadingProgressBar;
                    if (loadingProgressBar != null) loadingProgressBar.setVisibility(8);
                    View centerControls = media3h.centerControls;
                    if (centerControls != null) centerControls.setVisibility(8);
                    View centerLoadingHolder = media3h.centerLoadingHolder;
                    if (centerLoadingHolder != null) centerLoadingHolder.setVisibility(0);
                    View centerProgressBar = media3h.centerProgressBar;
                    if (centerProgressBar != null) centerProgressBar.setVisibility(0);
                } else {
                    media3h.showControlsOnly();
                }
                PlayerView playerView = media3h.playerView;
                if (playerView != null) {
                    // Schedules a ControllerRevealTask, built with this listener, its generation
                    // and 2, to run 450 ms later on the player view.
                    playerView.postDelayed(new ControllerRevealTask(this, playerIndex, 2), 450L);
                }
            } else {
                media3h.showControlsOnly();
            }
            media3h.bringOverlaysToFront();
        } else if (playbackState == 4) {
            media3h.stopped = true;
            media3h.playing = false;
            media3h.showControlsOnly();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        Media3h media3h = this.media3h;
        if (this.playerIndex != media3h.playerGeneration) {
            return;
        }
        media3h.showControlsOnly();
        int errorCode = playbackException.errorCode;
        playbackException.getMessage();
        Pattern pattern = LogPatterns.PATTERN;
        String url = media3h.currentUrl;
        // Reloads happen only for a non-blank current URL whose host ends in .workers.dev and
        // which yields the looked-up query parameter. A parse failure ends the handler silently.
        if (url == null || url.trim().isEmpty()) return;
        String queryParameter;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null) return;
            if (!host.toLowerCase(Locale.US).endsWith(".workers.dev")) return;
            queryParameter = uri.getQueryParameter("");
        } catch (Throwable unused) {
            return;
        }
        if (queryParameter == null) return;
        // Once retryCount reaches 2, further errors only leave the controls shown.
        if (media3h.retryCount >= 2) return;
        String ipVersion = media3h.ipVersion;
        String lowerCase = ipVersion == null ? "" : ipVersion.trim().toLowerCase(Locale.US);
        int retryCount = media3h.retryCount;
        // The next IP version alternates. Any value other than ipv6, including null or blank,
        // moves to ipv6, and ipv6 moves to ipv4. Example: with ipVersion null and retryCount 0,
        // the result is ipv6 and retryCount 1. A second error gives ipv4 and retryCount 2. A third
        // error stops retrying.
        String nextIpVersion = (retryCount == 0 ? !"ipv6".equals(lowerCase) : !"ipv6".equals(lowerCase)) ? "ipv6" : "ipv4";
        if (nextIpVersion.equals(lowerCase) && media3h.retryCount == 0) {
            nextIpVersion = "ipv4";
        }
        // Both fields are updated before the reload, so an error raised by the reloaded stream
        // counts against the limit.
        media3h.retryCount++;
        media3h.ipVersion = nextIpVersion;
        try {
            // Reloads the same URL with its license URL and DRM scheme. Any exception from the
            // reload is caught and dropped.
            media3h.loadMedia(media3h.currentUrl, media3h.licenseUrl, media3h.drmScheme);
        } catch (Throwable th) {
            th.getMessage();
            Pattern pattern2 = LogPatterns.PATTERN;
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        Media3h media3h = this.media3h;
        // On the first rendered frame, the player view is shown with only its controls. This is
        // the same layout onIsPlayingChanged uses once a sized video is playing.
        if (this.playerIndex != media3h.playerGeneration) return;
        Pattern pattern = LogPatterns.PATTERN;
        media3h.stopped = true;
        media3h.playing = false;
        PlayerView playerView = media3h.playerView;
        if (playerView != null) {
            playerView.setVisibility(0);
        }
        media3h.showControlsOnly();
        media3h.bringOverlaysToFront();
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Media3h media3h = this.media3h;
        // After the generation check, this handler changes no holder state or views.
        if (this.playerIndex != media3h.playerGeneration) return;
        int i = videoSize.width;
        Pattern pattern = LogPatterns.PATTERN;
    }
}
