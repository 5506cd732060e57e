/*
 * One callback object adapts several listener interfaces: target holds the object each call acts
 * on, index holds an attempt or item number, and kind picks the branch. Most of the work is in
 * onError for Media3pAct targets, which walks a recovery ladder. It ignores stale attempts,
 * rewrites the referer and origin on a 403, switches to the fallback player on a format error,
 * restarts in place on code 1002, and retries after a delay. It then calls failoverToNextServer
 * and shows a toast if that call returns false.
 */
package app.bridge;

import android.view.View;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import com.fx.player.media.Media3PlayerActivity;
import com.fx.player.media.Media3h;
import com.fx.player.media.Media3pAct;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class MediaPlayerCallback implements PlaybackErrorListener, ClickListener, ListenerSet.Event, TrackSelectionDialogBuilder.DialogCallback {
    public final int index;
    public final int kind;
    /**
     * Each method casts target to the type its branch expects, so a callback built with a
     * mismatched target and kind throws ClassCastException when it is called.
     */
    public final Object target;

    public MediaPlayerCallback(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public boolean onClick(View view) {
        ((SideSheetBehavior) this.target).w(this.index);
        return true;
    }

    @Override
    public void invoke(Object obj) {
        // Kind 3 treats target as a MediaItem; every other kind treats it as a
        // SimpleBasePlayer.State.
        switch (this.kind) {
            case 3:
                SimpleBasePlayer.B((MediaItem) this.target, this.index, (Player.Listener) obj);
                break;
            default:
                SimpleBasePlayer.W((SimpleBasePlayer.State) this.target, this.index, (Player.Listener) obj);
                break;
        }
    }

    @Override
    public void onError(String str, Throwable th, int i) {
        // Kind 0 hands the whole error to the activity; any other kind runs the ladder below on a
        // Media3pAct.
        switch (this.kind) {
            case 0:
                Media3PlayerActivity.handlePlaybackStartError((Media3PlayerActivity) this.target, this.index, i, str, th);
                return;
            default:
                Media3pAct act = (Media3pAct) this.target;
                int idx = this.index;
                // Errors from an attempt that isCurrentPlaybackAttempt rejects are dropped, so a
                // late callback from an earlier attempt cannot trigger a retry.
                if (!act.isCurrentPlaybackAttempt(idx)) {
                    return;
                }
                // A null or blank message becomes a fixed text, because str later reaches the
                // retry task and the toast.
                if (str == null || str.trim().isEmpty()) str = "Playback failed.";
                Media3pAct.safeHost(act.streamUrl);
                Media3pAct.safeHost(act.referer);
                Media3pAct.safeHost(act.origin);
                Objects.toString(act.requestHeaders == null ? "[]" : act.requestHeaders.keySet());
                CommonUtils.throwableText(th);
                Pattern pattern = LogFilter.pattern;
                synchronized (LogFilter.class) {
                }
                // Applies only to server modes starting with world_cinema: and only once, because
                // serverFailed is set before the attempt is rescheduled. The error text is
                // lowercased, so 403 or invalidresponsecode match in any case.
                if (!act.serverFailed) {
                    boolean eligible = Media3pAct.trimOrEmpty(act.serverMode).toLowerCase(Locale.US).startsWith("world_cinema:");
                    if (eligible) {
                        String errNormalized = CommonUtils.throwableText(th).toLowerCase(Locale.US);
                        boolean is403 = errNormalized.contains("403") || errNormalized.contains("invalidresponsecode");
                        if (is403) {
                            try {
                                URI uri = new URI(Media3pAct.trimOrEmpty(act.referer));
                                if (uri.getScheme() != null && uri.getHost() != null) {
                                    StringBuilder sb = new StringBuilder(uri.getScheme());
                                    sb.append("://");
                                    sb.append(uri.getHost());
                                    String scheme = sb.toString();
                                    if (uri.getPort() > 0) scheme = scheme + ":" + uri.getPort();
                                    String root = scheme + "/";
                                    if (!root.equals(Media3pAct.trimOrEmpty(act.referer)) || !scheme.equals(Media3pAct.trimOrEmpty(act.origin))) {
                                        act.serverFailed = true;
                                        act.referer = root;
                                        act.origin = scheme;
                                        act.playerController.refererHeader = Media3h.headerValue(root);
                                        act.playerController.originHeader = Media3h.headerValue(act.origin);
                                        act.showLoadingUi();
                                        Media3pAct.safeHost(act.referer);
                                        Media3pAct.safeHost(act.origin);
                                        Media3pAct.safeHost(act.streamUrl);
                                        act.playerView.postDelayed(new PlaybackAttemptTask(act, idx, 3), 180L);
                                        return;
                                    }
                                }
                            } catch (Throwable ex) {
                                CommonUtils.throwableText(ex);
                                Pattern parsePattern = LogFilter.pattern;
                            }
                        }
                    }
                }
                // Runs once per chain of attempts, guarded by serverRetried, and only when no
                // fallback or forced player mode is already active.
                if (!act.serverRetried && !act.preferPlayerFallback && !act.forceDefaultPlayer && !act.forceDash) {
                    String stream = Media3pAct.trimOrEmpty(act.streamUrl).toLowerCase(Locale.US);
                    boolean hasExactStreamPath = stream.startsWith("https://") || stream.startsWith("http://");
                    if (hasExactStreamPath) {
                        // The query and fragment are cut off before the extension test, so a
                        // lowercased URL ending in video.m3u8?token=x counts as recognized and is
                        // left to the plain retries.
                        int q = stream.indexOf('?');
                        if (q >= 0) stream = stream.substring(0, q);
                        int h = stream.indexOf('#');
                        if (h >= 0) stream = stream.substring(0, h);
                        boolean recognized = stream.endsWith(".m3u8") || stream.endsWith(".mpd") || stream.endsWith(".mp4") || stream.endsWith(".m4v") || stream.endsWith(".mkv") || stream.endsWith(".webm") || stream.endsWith(".avi") || stream.endsWith(".mov") || stream.endsWith(".flv") || stream.endsWith(".mp3") || stream.endsWith(".aac") || stream.endsWith(".wav");
                        if (!recognized) {
                            String errNormalized = CommonUtils.throwableText(th).toLowerCase(Locale.US);
                            boolean contentFormatError = errNormalized.contains("unrecognizedinputformat") || errNormalized.contains("none of the available extractors") || errNormalized.contains("invalid content type") || i == 3003 || i == 3001 || i == 2003;
                            if (contentFormatError) {
                                // Setting serverRetried and preferPlayerFallback stops this branch
                                // from running again for later errors.
                                act.serverRetried = true;
                                act.preferPlayerFallback = true;
                                act.retryPending = false;
                                act.showLoadingUi();
                                Media3pAct.safeHost(act.streamUrl);
                                act.stopCurrentPlayerForServerSwitch();
                                act.playerView.postDelayed(new PlaybackAttemptTask(act, idx, 4), 120L);
                                return;
                            }
                        }
                    }
                }
                // Code 1002 is handled on the existing player without using up a retry: the player
                // seeks to the default position, prepares and plays again.
                if (i == 1002 && act.playerController != null && act.playerController.player != null) {
                    act.showLoadingUi();
                    act.retryPending = false;
                    act.playerController.player.seekToDefaultPosition();
                    act.playerController.player.prepare();
                    act.playerController.player.play();
                    return;
                }
                // The retry budget and delay depend on extendedRetries: 3 retries 1200 ms apart
                // when it is true, otherwise 1 retry after 900 ms. Example with extendedRetries
                // false: the first error sets retryCount to 1 and posts a retry; the next error
                // finds 1 < 1 false and goes to failover.
                int maxRetries = act.extendedRetries ? 3 : 1;
                // While a retry is still pending, a further error skips straight to the failover
                // branch instead of queuing a second retry.
                if (act.retryCount < maxRetries && !act.retryPending) {
                    act.retryPending = true;
                    act.retryCount++;
                    act.showLoadingUi();
                    long delayMs = act.extendedRetries ? 1200L : 900L;
                    Media3pAct.safeHost(act.streamUrl);
                    act.playerView.postDelayed(new PlaybackRetryTask(act, idx, str, 1), delayMs);
                } else {
                    if (act.failoverToNextServer()) return;
                    act.hideLoadingUi();
                    Toast.makeText(act, str, 1).show();
                }
        }
    }

    @Override
    public void onTracksSelected(boolean z, Map map) {
        TrackSelectionDialogBuilder.a((Player) this.target, this.index, z, map);
    }
}
