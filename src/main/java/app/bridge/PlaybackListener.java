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
    public final int playerIndex;

    public PlaybackListener(Media3h media3h, int i) {
        this.media3h = media3h;
        this.playerIndex = i;
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        Media3h media3h = this.media3h;
        if (this.playerIndex != media3h.playerGeneration || !z || !media3h.isActive()) {
            return;
        }
        try {
            Player player = media3h.player;
            VideoSize videoSize = player == null ? null : player.getVideoSize();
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
    public final void onPlaybackStateChanged(int i) {
        Media3h media3h = this.media3h;
        int i2 = this.playerIndex;
        if (i2 != media3h.playerGeneration) {
            return;
        }
        if (i == 2) {
            if (media3h.isActive()) {
                media3h.updateLoadingState();
                return;
            }
            media3h.ensureViews();
            View view = media3h.centerLoadingHolder;
            if (view != null) view.setVisibility(8);
            View view2 = media3h.centerProgressBar;
            if (view2 != null) view2.setVisibility(8);
            View view3 = media3h.loadingOverlay;
            if (view3 != null) {
                view3.setVisibility(0);
                media3h.loadingOverlay.bringToFront();
            }
            View view4 = media3h.loadingProgressBar;
            if (view4 != null) {
                view4.setVisibility(0);
                media3h.loadingProgressBar.bringToFront();
            }
            media3h.bringOverlaysToFront();
        } else if (i == 3) {
            if (media3h.isActive()) {
                if (media3h.isActive()) {
                    media3h.ensureViews();
                    PlayerView playerView = media3h.playerView;
                    if (playerView != null) {
                        playerView.setVisibility(0);
                        try {
                            playerView.setControllerShowTimeoutMs(0);
                            playerView.showController();
                        } catch (Throwable unused) {
                        }
                    }
                    media3h.ensureViews();
                    View view5 = media3h.loadingOverlay;
                    if (view5 != null) view5.setVisibility(8);
                    View view6 = media3h.loadingProgressBar;
                    if (view6 != null) view6.setVisibility(8);
                    View view7 = media3h.centerControls;
                    if (view7 != null) view7.setVisibility(8);
                    View view8 = media3h.centerLoadingHolder;
                    if (view8 != null) view8.setVisibility(0);
                    View view9 = media3h.centerProgressBar;
                    if (view9 != null) view9.setVisibility(0);
                } else {
                    media3h.showControlsOnly();
                }
                PlayerView view10 = media3h.playerView;
                if (view10 != null) {
                    view10.postDelayed(new ControllerRevealTask(this, i2, 2), 450L);
                }
            } else {
                media3h.showControlsOnly();
            }
            media3h.bringOverlaysToFront();
        } else if (i == 4) {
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
        String str = media3h.currentUrl;
        if (str == null || str.trim().isEmpty()) return;
        String queryParameter;
        try {
            Uri parse = Uri.parse(str);
            String host = parse.getHost();
            if (host == null) return;
            if (!host.toLowerCase(Locale.US).endsWith(".workers.dev")) return;
            queryParameter = parse.getQueryParameter("");
        } catch (Throwable unused) {
            return;
        }
        if (queryParameter == null) return;
        if (media3h.retryCount >= 2) return;
        String str2 = media3h.ipVersion;
        String lowerCase = str2 == null ? "" : str2.trim().toLowerCase(Locale.US);
        int i2 = media3h.retryCount;
        String str5 = (i2 == 0 ? !"ipv6".equals(lowerCase) : !"ipv6".equals(lowerCase)) ? "ipv6" : "ipv4";
        if (str5.equals(lowerCase) && media3h.retryCount == 0) {
            str5 = "ipv4";
        }
        media3h.retryCount++;
        media3h.ipVersion = str5;
        try {
            media3h.loadMedia(media3h.currentUrl, media3h.licenseUrl, media3h.drmScheme);
        } catch (Throwable th) {
            th.getMessage();
            Pattern pattern2 = LogPatterns.PATTERN;
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        Media3h media3h = this.media3h;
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
        if (this.playerIndex != media3h.playerGeneration) return;
        int i = videoSize.width;
        Pattern pattern = LogPatterns.PATTERN;
    }
}
