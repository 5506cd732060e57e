/*
 * Runs a full-screen Media3 playback screen that reads stream settings from the launching intent,
 * builds a list of alternative servers and drives one player through them. onCreate parses the
 * extras, merges a resume position from the intent and local preferences, applies server 0, builds
 * the switcher buttons, arms a 7-second switch timer and then picks a start path: background
 * resolve, dynamic scraper, direct startPlayback, or failover. startPlayback and
 * startPlaybackInternal push headers, source mode and DRM settings into playerController, then
 * attach listeners tagged with the current playbackAttempt, which isCurrentPlaybackAttempt
 * compares against. Watch progress is saved to SharedPreferences and broadcast to a return package
 * at lifecycle exits, and D-pad handling keeps the server switcher reachable.
 */
package com.fx.player.media;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.bridge.core.ServerEntry;
import app.bridge.InsetsHelper;
import app.bridge.MediaLinkScraper;
import app.bridge.UrlPatterns;
import app.bridge.core.DrmProvider;
import app.bridge.core.BaseActivity;
import app.bridge.StringTable;
import app.bridge.TaskRunnable;
import app.bridge.LayoutChangeListener;
import app.bridge.ClickListener;
import app.bridge.CryptoUtils;
import app.bridge.LocalMediaProxy;
import app.bridge.MediaPlayerCallback;
import app.bridge.core.ServerFocusListener;
import app.bridge.core.ServerClickListener;
import app.bridge.SafeParcelWriter;
import app.bridge.core.ServerKeyListener;
import app.bridge.core.ScraperTask;
import app.bridge.core.NativeAdScheduler;
import app.bridge.core.PlayerRestoreTask;
import app.bridge.CodedReader;
import app.bridge.IntentExtrasStash;
import app.bridge.MediaOverlayTask;
import app.bridge.core.ResolveTask;
import app.bridge.core.ServerSwitchTask;
import app.bridge.core.PlaybackListener;

/**
 * Holds the settings of the currently applied server together with the counters and flags that the
 * helper tasks, which are all built with this activity, are given; every server change goes
 * through applyPlaybackServer and loadServerAt, which overwrite these fields.
 */
@UnstableApi
public class Media3pAct extends BaseActivity {

    public CustomPlayerView playerView;
    public Media3h playerController;
    public String title = "";
    /**
     * Per-server request settings. onCreate first fills them straight from intent extras, so any
     * of them can be null until applyPlaybackServer replaces them with the trimmed values of a
     * ServerEntry.
     */
    public String streamUrl = "", userAgent = "", referer = "", origin = "", licenseUrl = "", drmType = "", cookie = "";
    /**
     * Starts from the string table but onCreate replaces it with the intent extra, which may be
     * null; applyPlaybackServer later falls back to "direct" when the server's type is blank.
     */
    public String serverType = StringTable.lookup(54);
    public boolean forceDefaultPlayer = false;
    public boolean forceDash = false;
    public boolean forceMediaSource = false;
    /**
     * Header name to value map. onCreate and applyPlaybackServer each build a fresh map, so
     * removing the subtitle header from it never touches the source extras or the ServerEntry.
     */
    public HashMap requestHeaders = new HashMap();
    /**
     * Value of the X-FX-Subtitle-Tracks header, taken out of requestHeaders so it reaches the
     * controller as subtitleTracksJson and is not sent as a request header.
     */
    public String subtitleTracks = "";

    /**
     * A non-blank value in either id is enough for shouldResolveOstora to route startup through
     * the background resolve task.
     */
    public String ostoraPrimaryId = "";
    public String ostoraSecondaryId = "";

    public ImageView overlayLogo;
    public String logoUrl = "", logoPosition = "top_right";
    /**
     * Offsets are added in pixels on top of a dp(10) margin; onCreate clamps the scale to 30..250
     * percent, and any unparsable extra falls back to 0, 0 and 100.
     */
    public int logoOffsetX = 0, logoOffsetY = 0, logoScalePercent = 100;
    public String ipFamily = "";
    public String playerEngine = "exo";
    public String scraperScript = "";
    public String serversJson = "", serverMode = "";
    /**
     * ServerEntry list from ServerEntry.parseServers. Its indexes must line up with
     * currentServerIndex, failedServers, shownAdStreams and the child buttons of serverSwitcher.
     */
    public ArrayList servers = new ArrayList();
    public int currentServerIndex = 0;
    /**
     * Keyed by stream index; onCreate marks the index where an ad was already shown before this
     * screen opened.
     */
    public final SparseBooleanArray shownAdStreams = new SparseBooleanArray();
    public boolean switchingServer = false;
    /**
     * Counts manual server picks, starting at 1; automatic failover does not raise it.
     */
    public int attemptCount = 1;
    /**
     * With this starting value adThreshold + 2 is a large negative number, so attemptCount 1
     * already passes the ad check; onCreate sets it to 0 when an external ad was shown, which then
     * requires attemptCount of at least 2, that is one manual switch.
     */
    public int adThreshold = -536870912;
    /**
     * Remembers the attemptCount that last triggered requestNativeAd so the same attempt does not
     * schedule twice; loadServerAt resets it to -1.
     */
    public int lastRequestedAttempt = -1;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout serverSwitcher;
    public HorizontalScrollView serverSwitcherScroll;
    /**
     * Servers that failover has given up on. failoverToNextServer skips them, and a manual
     * switchServer clears the whole set so every server can be tried again.
     */
    public final SparseBooleanArray failedServers = new SparseBooleanArray();
    /**
     * refreshOverlayVisibility shows the logo only when overlayRequested and firstFrameRendered
     * are both true; overlayPending stops it from posting another layout task while one is
     * outstanding.
     */
    public boolean overlayRequested = false, firstFrameRendered = false, overlayPending = false;
    /**
     * Width over height of the picture, used to find the letterboxed video box for the logo; stays
     * 16:9 until a ready player reports a real size.
     */
    public float videoAspectRatio = 16f / 9f;
    /**
     * The single pending switch task on mainHandler; cancelServerSwitchTimer must run before a new
     * one is stored so an older task never stays queued.
     */
    public ServerSwitchTask serverSwitchTimer;

    /**
     * Raised by loadServerAt for every server load. Async tasks and listeners receive the value
     * current at their start, so a later load makes their work count as stale.
     */
    public int playbackAttempt = 1;
    public ProgressBar loadingProgressBar, centerLoadingProgress;
    public View loadingOverlay, centerLoadingHolder, centerControls, egyOverlayRoot;
    public String watchSessionId = "", watchContentId = "", watchSourceKey = "", returnPackage = "";
    /**
     * Position to seek to once playback is ready; only values of 15 seconds or more are kept, and
     * resumeHandled marks that the seek or skip already happened.
     */
    public long resumePositionMs = 0L;
    public boolean resumeHandled = false;
    public final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Runnable for periodic progress reports; progressHandler always removes it before posting so
     * at most one copy is queued by this class.
     */
    public final TaskRunnable progressReporter = new TaskRunnable(this, 13);
    public SecurityWatchdog securityWatchdog;
    /**
     * These three are reset for every new server load so retry logic starts fresh on each server.
     */
    public boolean playbackEverReady = false;
    public int sourceErrorRetryCount = 0;
    public boolean sourceRetrying = false;
    /**
     * Cleared by applyPlaybackServer; preferPlayerFallback, when set, makes startPlayback choose
     * the media-source path with the ADTS extractor regardless of server mode.
     */
    public boolean serverFailed = false;
    public boolean serverRetried = false;
    public boolean preferPlayerFallback = false;

    /**
     * Confirm keys pressed while focus is on a view inside the player are split into pressed-state
     * feedback on key down and a click on key up; down is always consumed, while an up on a view
     * with no click handling falls through to the default dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (playerController == null) return super.dispatchKeyEvent(event);
        if (event == null) return super.dispatchKeyEvent(event);
        final View focused = getCurrentFocus();
        final int keyCode = event.getKeyCode();
        final boolean isConfirmKey =
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_SPACE
                        || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A;
        if (isConfirmKey && focused != null && playerController.isFocusInPlayer()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                focused.setPressed(true);
                focused.refreshDrawableState();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                focused.setPressed(false);
                focused.refreshDrawableState();
                if (focused.isClickable() || focused.hasOnClickListeners()) {
                    focused.performClick();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating toward zero; for example
     * dp(10) is 10 px at density 1.0 and 27 px at density 2.75.
     */
    public final int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (float) value,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Looks up each loading view only while its field is still null, so it can be called
     * repeatedly and picks up views that were not findable on an earlier call.
     */
    public final void ensureLoadingControllerViews() {
        if (centerLoadingProgress == null) {
            centerLoadingProgress = findViewById(R.id.m3_center_loading_progress);
        }

        if (centerLoadingHolder == null) {
            centerLoadingHolder = findViewById(R.id.m3_center_loading_holder);
        }

        if (centerControls == null) {
            centerControls = findViewById(R.id.exo_center_controls);
        }
    }

    /**
     * Makes the switcher and its scroll container visible, raises them, then focuses the button of
     * the current server; the index is clamped, so with 3 buttons and currentServerIndex 5 button
     * 2 gets focus.
     */
    public final void focusSelectedServerButton() {
        if (serverSwitcher == null || serverSwitcher.getVisibility() != View.VISIBLE) return;
        int count = serverSwitcher.getChildCount();
        if (count == 0) return;

        // Without a dedicated scroll view the switcher's parent is used, and the switcher itself
        // when the parent is not a View.
        View container = serverSwitcherScroll != null ? serverSwitcherScroll :
                (serverSwitcher.getParent() instanceof View ? (View) serverSwitcher.getParent() : serverSwitcher);

        if (container != null) container.setVisibility(View.VISIBLE);
        keepServerSwitcherOnTop();

        int index = Math.max(0, Math.min(currentServerIndex, count - 1));
        View child = serverSwitcher.getChildAt(index);

        if (child != null) {
            child.requestFocus();
        }
    }

    /**
     * Async work started for an earlier attempt compares its saved number here, so a result
     * arriving after a server switch or after finish is rejected.
     */
    public final boolean isCurrentPlaybackAttempt(int attempt) {
        return attempt == playbackAttempt && !isFinishing();
    }

    /**
     * All three ids must be non-blank after trimming; otherwise resume seeking, local saving,
     * broadcasts and the periodic reporter are all off.
     */
    public final boolean isWatchTrackingEnabled() {
        return !trimOrEmpty(watchSessionId).isEmpty()
                && !trimOrEmpty(watchContentId).isEmpty()
                && !trimOrEmpty(watchSourceKey).isEmpty();
    }

    /**
     * Saves the live position before a server change so the next server can resume there.
     * Positions under 15 seconds leave the earlier saved value untouched, and resumeHandled is
     * reopened so the next ready player seeks again.
     */
    public final void captureResumePosition() {
        try {
            if (playerController == null || playerController.player == null) return;
            long current = Math.max(0L, playerController.player.getCurrentPosition());
            if (current >= 15000L) {
                resumePositionMs = current;
                resumeHandled = false;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Seeks once to the saved position. If the target lies within the last 10 seconds of a known
     * duration it is dropped instead: with a duration of 600000 ms a target of 595000 ms is at
     * least 590000 ms, so the position is cleared and no seek happens.
     */
    public static void seekToSavedPosition(Media3pAct activity) {
        if (!activity.isWatchTrackingEnabled() || activity.resumeHandled || activity.resumePositionMs < 15000L) return;
        try {
            if (activity.playerController == null || activity.playerController.player == null) return;
            long duration = activity.playerController.player.getDuration();
            long target = activity.resumePositionMs;
            if (duration > 0L && duration != C.TIME_UNSET && target >= Math.max(0L, duration - 10_000L)) {
                activity.resumeHandled = true;
                activity.resumePositionMs = 0L;
                return;
            }
            activity.playerController.player.seekTo(target);
            activity.resumeHandled = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Stores progress under keys built as "position::" or "duration::" plus the source key, "::"
     * and the content id. A completed item loses both keys; an unfinished one is written only from
     * 15 seconds on, and a duration is stored only when positive.
     */
    public final void persistLocalResume(long positionMs, long durationMs, boolean completed) {
        if (!isWatchTrackingEnabled()) return;
        try {
            SharedPreferences prefs = getSharedPreferences("fx_continue_watching_v2", MODE_PRIVATE);
            String key = watchSourceKey + "::" + watchContentId;
            SharedPreferences.Editor editor = prefs.edit();
            if (completed) {
                editor.remove("position::" + key);
                editor.remove("duration::" + key);
            } else if (positionMs >= 15_000L) {
                editor.putLong("position::" + key, Math.max(0L, positionMs));
                if (durationMs > 0L) editor.putLong("duration::" + key, durationMs);
            }
            editor.apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Reads position and duration, treating unknown or negative duration as 0. Playback counts as
     * completed when forced, past 92 percent, or within 60 seconds of the end: for a 3600000 ms
     * item either 3312000 ms or 3540000 ms qualifies. Unfinished positions under 15 seconds are
     * not reported.
     */
    public final void reportPlaybackProgress(boolean force) {
        if (!isWatchTrackingEnabled()) return;
        try {
            if (playerController == null || playerController.player == null) return;
            long position = Math.max(0L, playerController.player.getCurrentPosition());
            long duration = playerController.player.getDuration();
            if (duration < 0L || duration == C.TIME_UNSET) duration = 0L;
            boolean completed = force || (duration > 0L && (position >= (long) (duration * 0.92D) || (Math.max(0L, duration - position) <= 60_000L)));
            if (!completed && position < 15_000L) return;
            persistLocalResume(position, duration, completed);
            // The broadcast is limited to the caller's package and only sent when the intent named
            // one.
            if (!returnPackage.isEmpty()) {
                Intent intent = new Intent("com.fx.player.media.PLAYBACK_PROGRESS");
                intent.setPackage(returnPackage);
                intent.putExtra("watch_session_id", watchSessionId);
                intent.putExtra("watch_content_id", watchContentId);
                intent.putExtra("watch_source_key", watchSourceKey);
                intent.putExtra("position_ms", position);
                intent.putExtra("duration_ms", duration);
                intent.putExtra("completed", completed);
                sendBroadcast(intent);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Restarts the periodic report 7 seconds from now; removing the queued copy first keeps
     * repeated onResume calls from stacking reporters.
     */
    public final void startWatchProgressReporter() {
        if (!isWatchTrackingEnabled()) return;
        progressHandler.removeCallbacks(progressReporter);
        progressHandler.postDelayed(progressReporter, 7000L);
    }

    /**
     * Schedules a native ad request for the move from the current server to the next index. It
     * needs servers, attemptCount at or above adThreshold + 2, and an attemptCount not already
     * used; the request object carries the attempt and both indexes to NativeAdScheduler.
     */
    public final void requestNativeAd() {
        if (isFinishing() || servers == null || servers.isEmpty() || attemptCount < adThreshold + 2) return;
        if (lastRequestedAttempt == attemptCount) return;
        int fromIndex = currentServerIndex;
        int targetIndex = fromIndex + 1;

        lastRequestedAttempt = attemptCount;
        CodedReader request = new CodedReader();
        request.activity = this;
        request.attempt = attemptCount;
        request.fromIndex = fromIndex;
        request.toIndex = targetIndex;
        NativeAdScheduler.schedule(this, targetIndex, request);
    }

    /**
     * Starts a background preload aimed at the server where the next ad would fall. When the ad
     * turn is already due the target is the current server; otherwise it moves forward by the
     * attempts still needed, wrapping around: with adThreshold 0, attemptCount 1, current 0 and 3
     * servers, one attempt remains, so target is 1 and the task receives 2.
     */
    public final void preloadNextNativeAd() {
        if (isFinishing() || servers == null || servers.isEmpty()) return;
        boolean adTurn = attemptCount >= adThreshold + 2;
        int target;
        if (adTurn) target = currentServerIndex;
        else if (servers.size() > 1) {
            int attemptsUntilAd = Math.max(1, adThreshold + 2 - attemptCount);
            target = (currentServerIndex + attemptsUntilAd) % servers.size();
        } else {
            target = currentServerIndex;
        }
        if (!isFinishing()) {
            new Thread(new ResolveTask(this, target + 1, 7), "fx-native-ad-preload").start();
        }
    }

    /**
     * Forces the overlay, the top bar and the switcher visible and stacks them by rising
     * elevation, 140, 142 and 143 dp, so the switcher draws above its scroll view, which draws
     * above the overlay. The switcher part only runs with more than one server, and a follow-up
     * overlay task is posted 120 ms later.
     */
    public final void keepServerSwitcherOnTop() {
        View egyOverlay = egyOverlayRoot != null
                ? egyOverlayRoot
                : findViewById(R.id.m3_egy_overlay_root);
        View topOverlay = findViewById(R.id.m3_top_overlay);
        View scrollView = serverSwitcherScroll != null ? serverSwitcherScroll :
                (serverSwitcher != null && serverSwitcher.getParent() instanceof View)
                        ? (View) serverSwitcher.getParent()
                        : serverSwitcher;

        if (egyOverlay != null) {
            egyOverlay.setVisibility(View.VISIBLE);
            egyOverlay.setAlpha(1f);
            egyOverlay.setClickable(false);
            egyOverlay.setElevation(dp(140));
            egyOverlay.setTranslationZ(dp(140));
            egyOverlay.bringToFront();
        }

        if (topOverlay != null) {
            topOverlay.setVisibility(View.VISIBLE);
            topOverlay.setAlpha(1f);
        }

        if (serverSwitcher != null && servers != null && servers.size() > 1) {
            if (scrollView != null) {
                scrollView.setVisibility(View.VISIBLE);
                scrollView.setAlpha(1f);
                scrollView.setElevation(dp(142));
                scrollView.setTranslationZ(dp(142));
                scrollView.bringToFront();
            }
            serverSwitcher.setVisibility(View.VISIBLE);
            serverSwitcher.setAlpha(1f);
            serverSwitcher.setElevation(dp(143));
            serverSwitcher.setTranslationZ(dp(143));
            serverSwitcher.bringToFront();
        }

        if (playerView != null) {
            playerView.postDelayed(new MediaOverlayTask(this, 2), 120L);
        }
    }

    /**
     * Shows the controller with a timeout of 0 so it stays up while loading, and swaps the center
     * play controls for the center spinner; the older overlay and bar spinners are always hidden
     * here.
     */
    public final void showLoadingUi() {
        ensureLoadingControllerViews();

        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
            try {
                playerView.setControllerShowTimeoutMs(0);
                playerView.showController();
            } catch (Throwable ignored) {}
        }

        // Looks again after showController in case a view could not be found before the controller
        // appeared.
        ensureLoadingControllerViews();

        if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
        if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);

        if (centerControls != null) centerControls.setVisibility(View.GONE);

        if (centerLoadingHolder != null) {
            centerLoadingHolder.setVisibility(View.VISIBLE);
            centerLoadingHolder.bringToFront();
        }

        if (centerLoadingProgress != null) {
            centerLoadingProgress.setVisibility(View.VISIBLE);
        }

        keepServerSwitcherOnTop();
    }

    /**
     * Reverses showLoadingUi: hides every spinner, brings back the center controls and restores a
     * 3500 ms controller auto-hide.
     */
    public final void hideLoadingUi() {
        ensureLoadingControllerViews();

        if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
        if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);

        if (centerLoadingProgress != null) centerLoadingProgress.setVisibility(View.GONE);
        if (centerLoadingHolder != null) centerLoadingHolder.setVisibility(View.GONE);

        if (centerControls != null) centerControls.setVisibility(View.VISIBLE);

        if (playerView != null) {
            try {
                playerView.setControllerShowTimeoutMs(3500);
                playerView.showController();
            } catch (Throwable ignored) {}
        }

        ensureLoadingControllerViews();
        keepServerSwitcherOnTop();
    }

    /**
     * Safe to call repeatedly; once the task is removed and the field is null a second call does
     * nothing.
     */
    public final void cancelServerSwitchTimer() {
        if (serverSwitchTimer != null) {
            mainHandler.removeCallbacks(serverSwitchTimer);
            serverSwitchTimer = null;
        }
    }

    /**
     * Arms a 7-second task bound to the current attempt and server index, so the task can tell
     * whether that same server is still loading when it runs. Nothing is armed with one server or
     * while finishing.
     */
    public final void scheduleServerSwitchTimer() {
        cancelServerSwitchTimer();
        if (servers == null || servers.size() <= 1 || isFinishing()) return;
        serverSwitchTimer = new ServerSwitchTask(this, playbackAttempt, currentServerIndex);
        mainHandler.postDelayed(serverSwitchTimer, 7000L);
    }

    /**
     * Marks the current server failed and loads the nearest unfailed one after it, wrapping
     * around. For 4 servers, current 2 and failed set {2, 3}, step 1 lands on failed 3 and step 2
     * on 0, so server 0 loads. Returns false only when no alternative can exist; true means the
     * failure was handled, including the case where every server has failed and a toast was shown.
     */
    public final boolean failoverToNextServer() {
        if (servers == null || servers.size() <= 1 || isFinishing()) return false;

        cancelServerSwitchTimer();
        failedServers.put(currentServerIndex, true);

        int next = -1;
        if (servers != null && servers.size() > 1) {
            int count = servers.size();

            for (int step = 1; step < count; step++) {
                int index = (currentServerIndex + step) % count;

                if (!failedServers.get(index, false)) {
                    next = index;
                    break;
                }
            }
        }

        if (next < 0) {
            hideLoadingUi();
            Toast.makeText(
                    this,
                    pickLocalized(
                            "تعذر تشغيل جميع السيرفرات. يمكنك اختيار سيرفر يدوياً لإعادة المحاولة.",
                            "All servers failed. You can choose a server manually to retry."
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return true;
        }

        // Saves and reports the position before loadServerAt stops the player, so the next server
        // can resume from it.
        captureResumePosition();
        reportPlaybackProgress(false);
        loadServerAt(next, true);
        return true;
    }

    /**
     * True when the server type matches the string table entry or either id is set.
     */
    public final boolean shouldResolveOstora() {
        return StringTable.lookup(55).equalsIgnoreCase(trimOrEmpty(serverType))
                || !trimOrEmpty(ostoraPrimaryId).isEmpty()
                || !trimOrEmpty(ostoraSecondaryId).isEmpty();
    }

    public final String resolveBridgePlaybackUrl(String url) throws IOException {
        String originalUrl = LocalMediaProxy.extractOriginalUrl(url);
        if (originalUrl == null || originalUrl.isEmpty()) {
            throw new IOException(CryptoUtils.join("Invalid input: ", url));
        }
        String bridgeUrl = "turbo://".concat(originalUrl);
        LocalMediaProxy proxy = LocalMediaProxy.get(this);
        String resolved = proxy.resolve(bridgeUrl);
        proxy.release(bridgeUrl);
        return resolved;
    }

    /**
     * Copies the URL, script and headers on the main thread before starting the worker, so a later
     * server switch cannot change what that worker uses; the four named headers are added from the
     * activity fields and the attempt number travels with the task.
     */
    public final void resolveDynamicScraperAndStart() {
        showLoadingUi();
        int attempt = playbackAttempt;
        String url = streamUrl;
        String script = scraperScript;
        HashMap headers = MediaLinkScraper.copyHeaders(requestHeaders);
        MediaLinkScraper.putHeader(headers, "User-Agent", userAgent);
        MediaLinkScraper.putHeader(headers, "Referer", referer);
        MediaLinkScraper.putHeader(headers, "Origin", origin);
        MediaLinkScraper.putHeader(headers, "Cookie", cookie);
        new Thread(new ScraperTask(this, url, script, headers, attempt, 1), "fx-dynamic-scraper").start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The layout is set and the stored extras restored before any view lookup or extra read
        // below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player);
        IntentExtrasStash.restoreExtras(getIntent());
        UrlPatterns.inspectIntent(getIntent());

        ImageButton backButton = findViewById(R.id.m3_back_button);

        if (backButton != null) {
            backButton.setOnClickListener(new ClickListener(this, 4));
        }

        securityWatchdog = new SecurityWatchdog(this);
        playerView = findViewById(R.id.playerView);
        overlayLogo = findViewById(R.id.fx_overlay_logo);
        loadingProgressBar = findViewById(R.id.loading_progress_bar);
        loadingOverlay = findViewById(R.id.m3_loading_overlay);
        centerLoadingProgress = findViewById(R.id.m3_center_loading_progress);
        centerLoadingHolder = findViewById(R.id.m3_center_loading_holder);
        centerControls = findViewById(R.id.exo_center_controls);
        serverSwitcher = findViewById(R.id.m3_server_switcher);
        serverSwitcherScroll = findViewById(R.id.m3_server_switcher_scroll);
        egyOverlayRoot = findViewById(R.id.m3_egy_overlay_root);

        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
            try {
                playerView.setControllerAutoShow(true);
            } catch (Throwable ignored) {}
        }

        if (playerView != null) {
            playerView.addOnLayoutChangeListener(new LayoutChangeListener(this, 2));
        }

        // The controller is created before the extras are read; later steps call setIpVersion and
        // start playback on it.
        playerController = new Media3h(this, playerView);
        playerController.trackDataSourceProvider = new MediaOverlayTask(this, 4);
        title = getIntent().getStringExtra(StringTable.lookup(1));
        TextView titleView = findViewById(R.id.m3_title_text);
        if (titleView != null && title != null) {
            titleView.setText(title);
        }

        streamUrl = getIntent().getStringExtra(StringTable.lookup(0));
        userAgent = getIntent().getStringExtra(StringTable.lookup(2));
        referer = getIntent().getStringExtra(StringTable.lookup(3));
        origin = getIntent().getStringExtra(StringTable.lookup(5));
        cookie = getIntent().getStringExtra(StringTable.lookup(4));
        licenseUrl = getIntent().getStringExtra(StringTable.lookup(6));
        drmType = getIntent().getStringExtra(StringTable.lookup(7));
        serverType = getIntent().getStringExtra(StringTable.lookup(8));
        forceDefaultPlayer = getIntent().getBooleanExtra(StringTable.lookup(32), false);
        forceDash = getIntent().getBooleanExtra("force_dash", false);
        forceMediaSource = getIntent().getBooleanExtra(StringTable.lookup(33), false);

        // Only a Map extra is accepted. Entries with a null key or value are dropped and the rest
        // are turned into strings, so every header in requestHeaders is a String.
        Serializable headersExtra = getIntent().getSerializableExtra(StringTable.lookup(19));
        HashMap headers = new HashMap();

        if (headersExtra instanceof Map) {
            Map raw = (Map) headersExtra;
            for (Object entryObj : raw.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                if (entry.getKey() != null && entry.getValue() != null) {
                    headers.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }

        requestHeaders = headers;
        subtitleTracks = extractSubtitleHeader(requestHeaders);
        ostoraPrimaryId = trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(11)));
        ostoraSecondaryId = trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(12)));
        logoUrl = trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(13)));
        logoPosition = trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(14)));

        // A missing extra becomes an empty string, which Integer.parseInt rejects, so each absent
        // value falls back to its default.
        try {
            logoOffsetX = Integer.parseInt(trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(15))));
        } catch (Exception ignored) {
            logoOffsetX = 0;
        }

        try {
            logoOffsetY = Integer.parseInt(trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(16))));
        } catch (Exception ignored) {
            logoOffsetY = 0;
        }

        try {
            logoScalePercent = Integer.parseInt(trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(17))));
        } catch (Exception ignored) {
            logoScalePercent = 100;
        }

        // Keeps the logo scale in range: 400 becomes 250 and 10 becomes 30.
        logoScalePercent = Math.max(30, Math.min(250, logoScalePercent));
        ipFamily = trimOrEmpty(getIntent().getStringExtra("force_ip_family"));
        playerEngine = trimOrEmpty(getIntent().getStringExtra(StringTable.lookup(18)));
        scraperScript = trimOrEmpty(getIntent().getStringExtra("script"));
        serversJson = trimOrEmpty(getIntent().getStringExtra("servers_json"));
        serverMode = trimOrEmpty(getIntent().getStringExtra("server_mode"));
        watchSessionId = trimOrEmpty(getIntent().getStringExtra("watch_session_id"));
        watchContentId = trimOrEmpty(getIntent().getStringExtra("watch_content_id"));
        watchSourceKey = trimOrEmpty(getIntent().getStringExtra("watch_source_key"));
        returnPackage = trimOrEmpty(getIntent().getStringExtra("return_package"));
        getIntent().getStringExtra("watch_title");
        getIntent().getStringExtra("watch_subtitle");
        getIntent().getStringExtra("watch_poster");
        getIntent().getStringExtra("watch_backdrop");
        getIntent().getStringExtra("watch_kind");
        // A blank or non-numeric resume extra counts as 0.
        long intentResume = 0L;
        try {
            String resumeRaw = getIntent().getStringExtra("resume_position_ms");
            if (resumeRaw != null && !resumeRaw.trim().isEmpty()) intentResume = Long.parseLong(resumeRaw.trim());
        } catch (Throwable ignored) {
            intentResume = 0L;
        }
        // The locally saved position is read only when tracking ids are present, using the same
        // key format as persistLocalResume.
        long localResume = 0L;
        if (isWatchTrackingEnabled()) {
            try {
                SharedPreferences prefs = getSharedPreferences("fx_continue_watching_v2", MODE_PRIVATE);
                String key = watchSourceKey + "::" + watchContentId;
                localResume = Math.max(0L, prefs.getLong("position::" + key, 0L));
            } catch (Throwable ignored) { localResume = 0L; }
        }
        // The larger of the two positions wins; with nothing to resume, resumeHandled starts true
        // so no seek is attempted.
        resumePositionMs = Math.max(intentResume, localResume);
        resumeHandled = resumePositionMs <= 0L;
        // When an ad was already shown outside this screen the threshold drops to 0, so
        // requestNativeAd waits for attemptCount 2, and the stream where it was shown is marked.
        boolean alreadyShownExternalAd = getIntent().getBooleanExtra("initial_ad_shown", false);
        int alreadyShownAtStream = getIntent().getIntExtra("initial_ad_stream_index", 1);

        if (alreadyShownExternalAd) {
            adThreshold = 0;
            if (alreadyShownAtStream >= 1) shownAdStreams.put(alreadyShownAtStream, true);
        }

        // The intent's own settings form the default entry handed to ServerEntry.parseServers
        // together with the JSON list.
        ServerEntry defaultServer = ServerEntry.create(
                title,
                streamUrl,
                userAgent,
                referer,
                origin,
                cookie,
                licenseUrl,
                drmType,
                serverType,
                playerEngine,
                scraperScript,
                requestHeaders
        );
        defaultServer.ipFamily = ipFamily;
        servers = ServerEntry.parseServers(serversJson, defaultServer);

        // Re-applies entry 0 so the fields hold trimmed values with the "direct" and "exo"
        // defaults; currentServerIndex is already 0 here.
        if (!servers.isEmpty()) {
            applyPlaybackServer(0, false);
        }

        playerController.setIpVersion(ipFamily);

        // The logo stays hidden until the background task for it has run and the first frame is
        // known; with no logo URL no task starts.
        if (overlayLogo != null) {
            overlayRequested = false;
            firstFrameRendered = false;
            overlayPending = false;

            if (trimOrEmpty(logoUrl).isEmpty()) {
                overlayLogo.setVisibility(View.GONE);
            } else {
                overlayLogo.setVisibility(View.GONE);
                new Thread(new MediaOverlayTask(this, 5)).start();
            }
        }

        // The switcher is built, the switch timer armed and ads prepared before any start path, so
        // a start path that fails straight away can already fail over.
        setupServerSwitcher();
        scheduleServerSwitchTimer();
        preloadNextNativeAd();
        requestNativeAd();

        // Start paths in priority order: resolve by id or server type, dynamic scraper, url-stream
        // links that can only fail over, direct http or proxied URLs, and failover for anything
        // else.
        if (shouldResolveOstora()) {
            showLoadingUi();
            int attempt = playbackAttempt;
            new Thread(new ResolveTask(this, attempt, 5)).start();
        } else if ("dynamic_scraper".equalsIgnoreCase(trimOrEmpty(serverType))
                || !trimOrEmpty(scraperScript).isEmpty()) {
            resolveDynamicScraperAndStart();
        } else if (streamUrl != null && streamUrl.toLowerCase(Locale.US).contains("url-stream")) {
            boolean hasFallback = failoverToNextServer();

            if (!hasFallback) {
                Toast.makeText(
                        this,
                        pickLocalized(
                                "يجب فتح روابط url-stream من تطبيق NovaView.",
                                "url-stream links must be opened from NovaView."
                        ),
                        Toast.LENGTH_LONG
                ).show();
                cancelServerSwitchTimer();
            }
        } else if (isValidHttpUrl(streamUrl)) {
            startPlayback();
        } else {
            boolean hasFallback = failoverToNextServer();

            if (!hasFallback) {
                Toast.makeText(
                        this,
                        pickLocalized(
                                "رابط غير آمن أو غير مدعوم.",
                                "This stream URL is unsafe or unsupported."
                        ),
                        Toast.LENGTH_LONG
                ).show();
                cancelServerSwitchTimer();
            }
        }
    }

    /**
     * Switches to another server index. Out-of-range indexes and the current index are ignored.
     * autoFailover false marks a user pick, which raises attemptCount, focuses the chosen button
     * and requests an ad; both kinds raise playbackAttempt so work from the old server is treated
     * as stale.
     */
    public final void loadServerAt(int index, boolean autoFailover) {
        if (index < 0 || index >= servers.size() || index == currentServerIndex) {
            return;
        }

        // The old player is stopped before the new server's fields are applied.
        stopCurrentPlayerForServerSwitch();
        applyPlaybackServer(index, true);

        if (!autoFailover) {
            attemptCount++;
        }

        lastRequestedAttempt = -1;
        setupServerSwitcher();

        if (!autoFailover) {
            focusSelectedServerButton();
        }

        playbackAttempt++;
        firstFrameRendered = false;

        // These writes reset the per-server retry state to not ready, zero retries and not
        // retrying, each in its own try so one failure does not skip the others.
        try {
            Field f = getClass().getDeclaredField("playbackEverReady");
            f.setAccessible(true);
            f.setBoolean(this, false);
        } catch (Throwable ignored) {}

        try {
            Field f = getClass().getDeclaredField("sourceErrorRetryCount");
            f.setAccessible(true);
            f.setInt(this, 0);
        } catch (Throwable ignored) {}

        try {
            Field f = getClass().getDeclaredField("sourceRetrying");
            f.setAccessible(true);
            f.setBoolean(this, false);
        } catch (Throwable ignored) {}

        // Loading UI and a fresh 7-second timer are set before the start path runs, since a
        // failing path may call failoverToNextServer at once, and that call cancels the timer.
        showLoadingUi();
        scheduleServerSwitchTimer();

        // Same start paths as onCreate minus the url-stream case; an unplayable URL fails over
        // again, and only when that reports no alternative is a message shown.
        if (shouldResolveOstora()) {
            showLoadingUi();
            int attempt = playbackAttempt;
            new Thread(new ResolveTask(this, attempt, 5)).start();
        } else if ("dynamic_scraper".equalsIgnoreCase(trimOrEmpty(serverType))
                || !trimOrEmpty(scraperScript).isEmpty()) {
            resolveDynamicScraperAndStart();
        } else if (isValidHttpUrl(streamUrl)) {
            startPlayback();
        } else {
            boolean hasAnotherFallback = failoverToNextServer();

            if (!hasAnotherFallback) {
                hideLoadingUi();
                Toast.makeText(
                        this,
                        pickLocalized(
                                "رابط غير آمن أو غير مدعوم.",
                                "This stream URL is unsafe or unsupported."
                        ),
                        Toast.LENGTH_LONG
                ).show();
            }
        }

        if (!autoFailover) {
            requestNativeAd();
        }

        preloadNextNativeAd();
    }

    /**
     * Rebuilds every server button from scratch so labels, selection and listeners match the
     * current list; with one server or none the switcher and its container are hidden.
     */
    public final void setupServerSwitcher() {
        if (serverSwitcher == null) return;

        serverSwitcher.removeAllViews();

        View scrollContainer = serverSwitcherScroll != null ? serverSwitcherScroll :
                (serverSwitcher.getParent() instanceof View ? (View) serverSwitcher.getParent() : serverSwitcher);

        if (servers == null || servers.size() <= 1) {
            serverSwitcher.setVisibility(View.GONE);

            if (scrollContainer != null) {
                scrollContainer.setVisibility(View.GONE);
            }

            return;
        }

        serverSwitcher.setVisibility(View.VISIBLE);

        if (scrollContainer != null) {
            scrollContainer.setVisibility(View.VISIBLE);
        }

        serverSwitcher.setOrientation(LinearLayout.HORIZONTAL);
        serverSwitcher.setGravity(Gravity.CENTER_VERTICAL);
        serverSwitcher.setClipChildren(false);
        serverSwitcher.setClipToPadding(false);

        for (int i = 0; i < servers.size(); i++) {
            ServerEntry server = (ServerEntry) servers.get(i);
            TextView button = new TextView(this);
            // A blank server title becomes a one-based label, so the first server shows as number
            // 1.
            String name = server.title.trim().isEmpty()
                    ? pickLocalized("سيرفر ", "Server ") + (i + 1)
                    : server.title;

            button.setText(name);
            button.setTextColor(Color.WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setGravity(Gravity.CENTER);
            button.setFocusable(true);
            button.setFocusableInTouchMode(false);
            button.setClickable(true);
            button.setSingleLine(true);
            button.setIncludeFontPadding(false);
            button.setMinWidth(dp(84));
            button.setPadding(dp(14), 0, dp(14), 0);
            // The selected state marks the current server; listeners get the button index so they
            // act on the matching server entry.
            button.setSelected(i == currentServerIndex);
            button.setBackgroundResource(R.drawable.bg_server_btn);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dp(34)
            );

            params.setMargins(0, 0, dp(8), 0);
            button.setLayoutParams(params);

            button.setOnFocusChangeListener(new ServerFocusListener(this, i, 1));

            button.setOnClickListener(new ServerClickListener(this, i, 1));
            button.setOnKeyListener(new ServerKeyListener(this, i, 1));
            serverSwitcher.addView(button);
        }

        keepServerSwitcherOnTop();
    }

    /**
     * User-driven switch. switchingServer blocks reentry while loadServerAt runs, and the finally
     * clears it even if loading throws. The failed set is cleared so automatic failover may try
     * every server again after a manual pick.
     */
    public final void switchServer(int index) {
        if (index < 0 || index >= servers.size() || index == currentServerIndex || switchingServer) {
            return;
        }

        captureResumePosition();
        reportPlaybackProgress(false);

        cancelServerSwitchTimer();
        failedServers.clear();
        switchingServer = true;

        try {
            loadServerAt(index, false);
        } finally {
            switchingServer = false;
        }
    }

    /**
     * Makes the entry at index current: resets the per-server failure flags and copies its trimmed
     * settings into the activity fields, using "direct" and "exo" when type or engine is blank. A
     * blank entry title keeps the previous title.
     */
    public final void applyPlaybackServer(int index, boolean resolveAds) {
        if (index < 0 || index >= servers.size()) return;

        currentServerIndex = index;
        serverFailed = false;
        serverRetried = false;
        preferPlayerFallback = false;

        ServerEntry server = (ServerEntry) servers.get(index);

        if (!server.title.trim().isEmpty()) {
            title = server.title;
        }

        streamUrl = server.streamUrl.trim();
        userAgent = server.userAgent.trim();
        referer = server.referer.trim();
        origin = server.origin.trim();
        cookie = server.cookie.trim();
        licenseUrl = server.licenseUrl.trim();
        drmType = server.drmType.trim();
        serverType = server.serverType.trim().isEmpty() ? "direct" : server.serverType.trim();
        playerEngine = server.playerEngine.trim().isEmpty() ? "exo" : server.playerEngine.trim();
        scraperScript = server.scraperScript.trim();
        ipFamily = trimOrEmpty(server.ipFamily);
        if (playerController != null) {
            playerController.setIpVersion(ipFamily);
        }
        // Headers are copied into a new map so the subtitle header removal below leaves the
        // ServerEntry's map intact.
        requestHeaders = new HashMap();
        requestHeaders.putAll(server.requestHeaders);
        subtitleTracks = extractSubtitleHeader(requestHeaders);

        TextView titleView = findViewById(R.id.m3_title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public static boolean isPlayableUrl(String value) {
        if (value == null) return false;
        if (value.startsWith("turbo://")) return true;
        String lowerValue = value.toLowerCase(Locale.US);
        if (lowerValue.contains("127.0.0.1") || lowerValue.contains("localhost")) {
            if (lowerValue.contains("/live/") || lowerValue.contains("me_url=") || lowerValue.contains("channel-url=")) {
                return true;
            }
        }
        return LocalMediaProxy.extractOriginalUrl(value) != null;
    }

    /**
     * Accepts proxied URLs first, then anything whose scheme is http or https, ignoring case; a
     * bare word without a scheme or an ftp URL returns false, as does any parse error.
     */
    public static boolean isValidHttpUrl(String value) {
        if (value == null || value.trim().isEmpty()) return false;

        try {
            String cleanUrl = value.trim();
            if (isPlayableUrl(cleanUrl)) {
                return true;
            }

            Uri uri = Uri.parse(cleanUrl);
            String scheme = uri.getScheme();

            if (scheme == null) return false;

            return "http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme);
        } catch (Exception error) {
            return false;
        }
    }

    @Override
    public final void finish() {
        // Progress is reported and the timers removed before the activity finishes.
        reportPlaybackProgress(false);
        progressHandler.removeCallbacks(progressReporter);

        cancelServerSwitchTimer();
        super.finish();

        try {
            // The fade transition is skipped in picture-in-picture mode.
            if (playerController != null && !playerController.activity.isInPictureInPictureMode()) {
                playerController.activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();

        try {
            if (playerController != null) {
                playerController.enterPictureInPicture();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && serverSwitcher != null && serverSwitcher.getVisibility() == View.VISIBLE && serverSwitcher.getChildCount() > 0) {
            View focused = getCurrentFocus();
            boolean focusInsideSwitcher = false;

            if (focused != null && serverSwitcher != null) {
                ViewParent parent = focused.getParent();

                while (parent instanceof View) {
                    if (parent == serverSwitcher) {
                        focusInsideSwitcher = true;
                        break;
                    }
                    parent = ((View) parent).getParent();
                }

                if (!focusInsideSwitcher && focused != serverSwitcher) { focusSelectedServerButton(); return true; }
            } else { focusSelectedServerButton(); return true; }
        }

        if (playerController == null || playerController.player == null) {
            return super.onKeyDown(keyCode, event);
        }

        final boolean isDirectional =
                keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        final boolean isConfirmKey =
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_SPACE
                        || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A;
        // True when something outside the player has focus, such as a switcher button; directional
        // and confirm keys then get normal focus handling.
        final boolean hasFocus =
                getCurrentFocus() != null && !playerController.isFocusInPlayer();

        if ((isDirectional || isConfirmKey) && hasFocus) {
            return super.onKeyDown(keyCode, event);
        }

        // When the controller is hidden, the first directional press is consumed and only moves
        // focus to play/pause, so it never seeks or navigates.
        if (isDirectional && !playerController.isControllerVisible()) {
            playerController.hideControllerDelayed(true);
            playerController.requestPlayPauseFocus(false);
            return true;
        }

        if (isDirectional && playerController.isControllerVisible() && !playerController.isFocusInPlayer()) {
            playerController.requestPlayPauseFocus(false);
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                playerController.player.play();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                playerController.player.pause();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playerController.player.isPlaying()) {
                    playerController.player.pause();
                } else {
                    playerController.player.play();
                }

                return true;

            // Left and right seek only when the controller is hidden or focus is outside it; with
            // focus inside a visible controller they move between its buttons instead.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (playerController.isControllerVisible()
                        && playerController.isFocusInPlayer()) {
                    return super.onKeyDown(keyCode, event);
                }

                playerController.player.seekForward();
                playerController.hideControllerDelayed(true);

                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (playerController.isControllerVisible()
                        && playerController.isFocusInPlayer()) {
                    return super.onKeyDown(keyCode, event);
                }

                playerController.player.seekBack();
                playerController.hideControllerDelayed(true);

                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_A:
                if (playerController.isControllerVisible()
                        && playerController.isFocusInPlayer()) {
                    return super.onKeyDown(keyCode, event);
                }

                // With the controller hidden a confirm press only brings focus to play/pause; with
                // it shown and focus elsewhere it toggles playback.
                if (!playerController.isControllerVisible()) {
                    playerController.hideControllerDelayed(true);
                    playerController.requestPlayPauseFocus(false);
                } else if (playerController.player.isPlaying()) {
                    playerController.player.pause();
                } else {
                    playerController.player.play();
                }

                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                playerController.player.seekBack();
                playerController.hideControllerDelayed(true);

                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                playerController.player.seekForward();
                playerController.hideControllerDelayed(true);

                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Prepares and starts playback of the current server. It updates the title views, pushes
     * cleaned request settings into the controller, picks between the media-source, DASH and
     * default paths, rebuilds the player when the buffering profile changes, then either resolves
     * proxied URLs in the background or calls startPlaybackInternal.
     */
    public final void startPlayback() {
        keepServerSwitcherOnTop();

        try {
            TextView titleView = playerController.activity.findViewById(R.id.m3_title_text);
            if (titleView != null) {
                if (TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            }
        } catch (Exception ignored) {}

        if (playerController.titleOverlay != null) {
            if (playerController.playerView != null && !TextUtils.isEmpty(title)) {
                playerController.titleOverlay.setVisibility(View.VISIBLE);
                playerController.titleOverlay.setText(title);
            } else {
                playerController.titleOverlay.setVisibility(View.GONE);
            }
        }

        // Controller values pass through Media3h.cleanValue; origin is passed as the page URL.
        playerController.userAgent = Media3h.cleanValue(userAgent);
        playerController.referer = Media3h.cleanValue(referer);
        playerController.cookie = Media3h.cleanValue(cookie);
        playerController.pageUrl = Media3h.cleanValue(origin);
        playerController.subtitleTracksJson = subtitleTracks == null ? "" : subtitleTracks.trim();

        // Header named by lookup(63) overrides the user agent instead of being sent as is
        HashMap controllerHeaders = playerController.requestHeaders;
        // Cleared first so headers from a previous server do not carry over. Keys are trimmed, and
        // entries with an empty key or a null cleaned value are skipped.
        controllerHeaders.clear();
        if (requestHeaders != null) {
            for (Object entryObj : requestHeaders.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                if (entry != null && entry.getKey() != null) {
                    String key = ((String) entry.getKey()).trim();
                    String value = Media3h.cleanValue((String) entry.getValue());
                    if (!TextUtils.isEmpty(key) && value != null) {
                        if (StringTable.lookup(63).equalsIgnoreCase(key)) {
                            playerController.userAgent = value;
                            continue;
                        }
                        controllerHeaders.put(key, value);
                    }
                }
            }
        }

        // Starting choice before mode overrides: fallback, force flags or the string-table server
        // type enable the media-source path and the ADTS extractor.
        boolean useMediaSource = preferPlayerFallback
                || forceDefaultPlayer
                || StringTable.lookup(56).equalsIgnoreCase(serverType);

        boolean useAdtsExtractor = preferPlayerFallback
                || forceMediaSource
                || StringTable.lookup(56).equalsIgnoreCase(serverType);

        // Modes look like "world_cinema:" plus a suffix; for example a mode ending in ":hls" sets
        // worldCinemaHls and one ending in ":dash" sets worldCinemaDash.
        String mode = trimOrEmpty(serverMode).toLowerCase(Locale.US);
        boolean worldCinemaProgressive = mode.startsWith("world_cinema:") && mode.endsWith(":progressive");
        boolean worldCinemaHls = mode.startsWith("world_cinema:") && mode.endsWith(":hls");
        boolean worldCinemaDash = mode.startsWith("world_cinema:") && mode.endsWith(":dash");

        // Overrides in strict priority: player fallback, world_cinema suffixes, the string-table
        // server type, then, only outside world_cinema modes, video-site hosts in the URL, which
        // take the media-source path without the ADTS extractor.
        if (preferPlayerFallback) {
            useMediaSource = true;
            useAdtsExtractor = true;
        } else if (worldCinemaProgressive) {
            useMediaSource = false;
            useAdtsExtractor = false;
        } else if (worldCinemaHls) {
            useMediaSource = true;
            useAdtsExtractor = false;
        } else if (worldCinemaDash) {
            useMediaSource = false;
            useAdtsExtractor = false;
        } else if (StringTable.lookup(36).equalsIgnoreCase(trimOrEmpty(serverType))) {
            useMediaSource = true;
            useAdtsExtractor = false;
        } else if (!mode.startsWith("world_cinema:")) {
            String urlForAutomaticMode = trimOrEmpty(streamUrl).toLowerCase(Locale.US);
            boolean isYouTubeUrl = urlForAutomaticMode.contains("youtube.com")
                    || urlForAutomaticMode.contains("youtu.be")
                    || urlForAutomaticMode.contains("googlevideo.com")
                    || urlForAutomaticMode.contains("manifest.googlevideo.com");
            if (isYouTubeUrl) {
                useMediaSource = true;
                useAdtsExtractor = false;
            }
        }

        playerController.isHls = useMediaSource;
        // DASH is only flagged when the media-source path is off.
        playerController.isDash = (forceDash || worldCinemaDash) && !useMediaSource;
        playerController.useAdtsExtractor = useAdtsExtractor;

        String lowerUrl = trimOrEmpty(streamUrl).toLowerCase(Locale.US);
        // Marks relayed live streams by mode prefix or path marker. The short-buffer profile
        // applies only to non-live streams of the string-table type or the planet_egy progressive
        // mode.
        boolean proxiedLive =
                mode.startsWith("rediptv:")
                        || lowerUrl.contains("/__red/")
                        || lowerUrl.contains("/__redm/")
                        || lowerUrl.contains("live-relay.example");
        boolean proxiedShortBuffer = !proxiedLive
                && (StringTable.lookup(55).equalsIgnoreCase(serverType)
                        || "planet_egy:progressive".equalsIgnoreCase(mode));

        // Player is rebuilt only when the buffering profile changes
        if (playerController.isLive != proxiedLive
                || playerController.shortBuffer != proxiedShortBuffer) {
            playerController.isLive = proxiedLive;
            playerController.shortBuffer = proxiedShortBuffer;
            if (playerController.player != null) {
                try { playerController.player.release(); } catch (Throwable ignored) {}
            }
            playerController.createPlayer();
        }

        // An empty URL fails over; when no alternative exists at all the timer stops and a short
        // message explains why.
        if (streamUrl == null || streamUrl.isEmpty()) {
            boolean hasAnotherFallback = failoverToNextServer();

            if (!hasAnotherFallback) {
                cancelServerSwitchTimer();
                Toast.makeText(
                        this,
                        pickLocalized(
                                "تعذر العثور على رابط صالح في السيرفرات.",
                                "No valid stream URL was found in the available servers."
                        ),
                        Toast.LENGTH_SHORT
                ).show();
            }

            return;
        }

        // The attempt number is captured now so the task started below can be checked against
        // later server changes.
        int attempt = playbackAttempt;
        showLoadingUi();

        if (isPlayableUrl(streamUrl)) {
            showLoadingUi();
            new Thread(new ResolveTask(this, attempt, 6)).start();
        } else {
            startPlaybackInternal();
        }
    }

    /**
     * Loads the current URL into the player, attaches the attempt-tagged listeners and schedules
     * overlay refreshes.
     */
    public final void startPlaybackInternal() {
        int attempt = playbackAttempt;
        showLoadingUi();

        // For one specific host, fixed desktop browser headers replace whatever the server
        // supplied, both in the fields and in the controller.
        if (streamUrl.contains("pscp.tv")) {
            userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36";
            referer = "https://www.pscp.tv/";
            origin = "https://www.pscp.tv";
            playerController.userAgent = Media3h.cleanValue(userAgent);
            playerController.referer = Media3h.cleanValue(referer);
            playerController.pageUrl = Media3h.cleanValue(origin);
        }

        SafeParcelWriter.writeSource(
                this,
                streamUrl,
                userAgent,
                referer,
                origin,
                cookie,
                requestHeaders
        );

        // Inline keys (license without http, or drm type lookup(48)) are loaded with a prebuilt DRM source
        if (drmType == null) {
            // DRM routing: a null type, a type other than the string-table one, or a license that
            // is null, has no colon or mentions http loads normally; an empty license loads with
            // no license; any other license goes to the inline-key path below.
            playerController.loadMedia(streamUrl, licenseUrl, drmType);
        } else if (!drmType.equals(StringTable.lookup(48))
                && (licenseUrl == null || !licenseUrl.contains(":") || licenseUrl.contains("http") || licenseUrl.contains("https"))) {
            playerController.loadMedia(streamUrl, licenseUrl, drmType);
        } else if (licenseUrl == null || licenseUrl.trim().isEmpty()) {
            playerController.loadMedia(streamUrl, "", drmType);
        } else {
            // Only the part before the first "|" is used as media URL, so "a.m3u8|x=y" loads
            // "a.m3u8".
            String mediaUrl = streamUrl != null && streamUrl.contains("|") ? streamUrl.split("\\|")[0] : streamUrl;

            if (mediaUrl == null || mediaUrl.trim().isEmpty()) {
                playerController.loadMedia(streamUrl, licenseUrl, drmType);
            } else {
                DefaultDataSource.Factory dataSourceFactory = mediaUrl.contains(StringTable.lookup(92))
                        ? playerController.buildAlternateDataSourceFactory()
                        : playerController.buildDataSourceFactory(mediaUrl);

                // A fresh player is built so the prebuilt DRM source goes to a clean instance.
                if (playerController.player != null) {
                    try { playerController.player.release(); } catch (Throwable ignored) {}
                }
                playerController.createPlayer();

                try {
                    if (Media3h.hasInlineKeys(licenseUrl)) {
                        String lowerMediaUrl = mediaUrl.toLowerCase(Locale.US);
                        BaseMediaSource source;

                        // DASH-looking URLs and URLs for which inferContentType returns 0 use the
                        // generic DRM source; m3u8 URLs, txt files under /hls3/ and type 2 get an
                        // HLS source with its own DRM session manager.
                        if (!lowerMediaUrl.contains(".mpd") && !lowerMediaUrl.contains("manifest.mpd")
                                && Media3h.inferContentType(mediaUrl) != 0) {
                            if (lowerMediaUrl.contains(".m3u8")
                                    || (lowerMediaUrl.contains("/hls3/") && lowerMediaUrl.endsWith(".txt"))
                                    || Media3h.inferContentType(mediaUrl) == 2) {
                                DefaultDrmSessionManager drmSessionManager = Media3h.buildDrmSessionManager(licenseUrl);
                                HlsMediaSource.Factory hlsFactory = playerController.createHlsFactory(dataSourceFactory);
                                hlsFactory.setDrmSessionManagerProvider(new DrmProvider(drmSessionManager, 3));
                                source = hlsFactory.createMediaSource(new MediaItem.Builder()
                                        .setUri(mediaUrl)
                                        .setMimeType("application/x-mpegURL")
                                        .build());
                            } else {
                                source = Media3h.buildDrmMediaSource(Uri.parse(mediaUrl), dataSourceFactory, licenseUrl);
                            }
                        } else {
                            source = Media3h.buildDrmMediaSource(Uri.parse(mediaUrl), dataSourceFactory, licenseUrl);
                        }

                        // Flags are set before prepare and play, the same state
                        // stopCurrentPlayerForServerSwitch leaves behind.
                        playerController.player.setMediaSource(source);
                        playerController.stopped = false;
                        playerController.playing = true;
                        playerController.prepareForPlayback();
                        playerController.player.prepare();
                        playerController.player.play();
                    } else {
                        playerController.loadMedia(mediaUrl, licenseUrl, drmType);
                    }
                } catch (Throwable error) {
                    // Any failure while building the DRM source falls back to a normal load of the
                    // stripped URL.
                    playerController.loadMedia(mediaUrl, licenseUrl, drmType);
                }
            }
        }

        if (playerController != null && playerController.player != null) {
            try {
                VideoSize size = playerController.player.getVideoSize();
                // If the player is already ready with a frame size, the aspect ratio includes the
                // pixel ratio: 1440x1080 with pixel ratio 4/3 gives 1920/1080, about 1.78.
                if (playerController.player.getPlaybackState() == Player.STATE_READY && size != null && size.width > 0 && size.height > 0) {
                    firstFrameRendered = true;
                    float pixelRatio = size.pixelWidthHeightRatio > 0f ? size.pixelWidthHeightRatio : 1f;
                    float aspect = (size.width * pixelRatio) / (float) size.height;
                    if (aspect > 0f) {
                        videoAspectRatio = aspect;
                    }
                }
            } catch (Throwable ignored) {}

            refreshOverlayVisibility();

            // The listener carries the attempt number so events from a replaced server can be
            // recognised.
            playerController.player.addListener(new PlaybackListener(this, attempt));
        }

        keepServerSwitcherOnTop();

        if (playerView != null) {
            // The same overlay task runs five times within about 3.2 seconds, so it gets more
            // chances after later layout or video-size changes.
            playerView.postDelayed(new MediaOverlayTask(this, 1), 120L);
            playerView.postDelayed(new MediaOverlayTask(this, 1), 350L);
            playerView.postDelayed(new MediaOverlayTask(this, 1), 900L);
            playerView.postDelayed(new MediaOverlayTask(this, 1), 1800L);
            playerView.postDelayed(new MediaOverlayTask(this, 1), 3200L);
        }

        // The error listener also carries the attempt; stopCurrentPlayerForServerSwitch removes it
        // before the next server loads.
        playerView.setOnPlayerErrorListener(new MediaPlayerCallback(this, attempt, 1));
    }

    /**
     * Stops the old server without releasing the player. The error listener is removed first, then
     * play-when-ready is turned off, the player stopped and its items cleared. It stays attached
     * to the view, the controls are shown, and the stop is repeated outside the controller block
     * so it still runs if that block throws early.
     */
    public final void stopCurrentPlayerForServerSwitch() {
        try {
            if (playerView != null) {
                playerView.setOnPlayerErrorListener(null);
            }
        } catch (Throwable ignored) {}

        try {
            if (playerController != null) {
                playerController.stopped = false;
                playerController.playing = true;

                try {
                    if (playerController.player != null) {
                        playerController.player.setPlayWhenReady(false);
                        playerController.player.stop();
                        playerController.player.clearMediaItems();
                    }
                } catch (Throwable ignored) {}

                try {
                    if (playerController.playerView != null) {
                        playerController.playerView.setPlayer(playerController.player);
                    }
                } catch (Throwable ignored) {}

                playerController.showControlsOnly();
            }
        } catch (Throwable ignored) {}

        try {
            if (playerController != null && playerController.player != null) {
                playerController.player.setPlayWhenReady(false);
                playerController.player.stop();
                playerController.player.clearMediaItems();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Shows the logo only after it was requested and the first frame rendered. While the bar
     * spinner is visible it hides the logo and tries again in 32 ms; otherwise it lays the logo
     * out and brings it above its siblings.
     */
    public final void refreshOverlayVisibility() {
        if (overlayLogo == null) return;

        if (!overlayRequested || !firstFrameRendered) {
            overlayLogo.setVisibility(View.GONE);
            return;
        }

        if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
            overlayLogo.setVisibility(View.GONE);
            playerView.postDelayed(new MediaOverlayTask(this, 0), 32L);
            return;
        }

        if (!overlayPending && playerView != null && overlayLogo != null) {
            playerView.postDelayed(new MediaOverlayTask(this, 3), 16L);
        }

        updateOverlayLogoLayout();
        overlayLogo.setVisibility(View.VISIBLE);

        ViewParent parent = overlayLogo.getParent();

        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).bringChildToFront(overlayLogo);
        }

        overlayLogo.bringToFront();
        overlayLogo.requestLayout();
    }

    /**
     * Places the logo relative to the visible video area. In fit mode it computes the letterbox: a
     * 1920x1080 player with 4:3 video has player ratio 1.78 above 1.33, so the video is 1440 wide
     * with 240 px side bands. The logo width is 18 percent of video width times the scale, 259 px
     * here, clamped to dp(56)..dp(220), which is 220 at density 1.
     */
    public final void updateOverlayLogoLayout() {
        if (overlayLogo == null || playerView == null) return;

        ViewGroup.LayoutParams rawParams = overlayLogo.getLayoutParams();

        if (!(rawParams instanceof FrameLayout.LayoutParams)) return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
        int playerWidth = playerView.getWidth();
        int playerHeight = playerView.getHeight();

        if (playerWidth <= 0 || playerHeight <= 0) return;

        int videoLeft = 0;
        int videoTop = 0;
        int videoWidth = playerWidth;
        int videoHeight = playerHeight;

        // In fit mode the logo is placed relative to the letterboxed video area
        if (playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT
                && videoAspectRatio > 0f) {
            float playerRatio = playerWidth / (float) playerHeight;

            if (videoAspectRatio > playerRatio) {
                videoHeight = Math.round(playerWidth / videoAspectRatio);
                videoTop = Math.max(0, (playerHeight - videoHeight) / 2);
            } else {
                videoWidth = Math.round(playerHeight * videoAspectRatio);
                videoLeft = Math.max(0, (playerWidth - videoWidth) / 2);
            }
        }

        int baseMarginX = dp(10) + logoOffsetX;
        int baseMarginY = dp(10) + logoOffsetY;
        int desiredWidth = Math.round(logoScalePercent / 100f * (videoWidth * 0.18f));

        desiredWidth = Math.max(dp(56), Math.min(dp(220), desiredWidth));
        params.width = desiredWidth;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        String position = trimOrEmpty(logoPosition).toLowerCase(Locale.US);

        // Corner cases add the band size to the margin; because the fit box is centred, videoTop
        // also equals the bottom band and videoLeft the right band. Centred cases use only the raw
        // offset horizontally, and unknown names fall back to top right.
        switch (position) {
            case "top_left":
                params.gravity = Gravity.TOP | Gravity.START;
                params.leftMargin = videoLeft + baseMarginX;
                params.topMargin = videoTop + baseMarginY;
                params.rightMargin = 0;
                params.bottomMargin = 0;
                break;

            case "top_center":
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.leftMargin = logoOffsetX;
                params.topMargin = videoTop + baseMarginY;
                params.rightMargin = 0;
                params.bottomMargin = 0;
                break;

            case "bottom_left":
                params.gravity = Gravity.BOTTOM | Gravity.START;
                params.leftMargin = videoLeft + baseMarginX;
                params.bottomMargin = videoTop + baseMarginY;
                params.rightMargin = 0;
                params.topMargin = 0;
                break;

            case "bottom_center":
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.leftMargin = logoOffsetX;
                params.bottomMargin = videoTop + baseMarginY;
                params.rightMargin = 0;
                params.topMargin = 0;
                break;

            case "bottom_right":
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.rightMargin = videoLeft + baseMarginX;
                params.bottomMargin = videoTop + baseMarginY;
                params.leftMargin = 0;
                params.topMargin = 0;
                break;

            case "top_right":
            default:
                params.gravity = Gravity.TOP | Gravity.END;
                params.rightMargin = videoLeft + baseMarginX;
                params.topMargin = videoTop + baseMarginY;
                params.leftMargin = 0;
                params.bottomMargin = 0;
                break;
        }

        overlayLogo.setLayoutParams(params);
        overlayLogo.bringToFront();
        overlayLogo.requestLayout();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies immersive mode and overlay stacking each time the window regains focus.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            hideSystemUi();
            refreshOverlayVisibility();
            keepServerSwitcherOnTop();
        }
    }

    @Override
    public final void onStart() {
        // Monitoring runs between onStart and onStop; errors are printed, not rethrown.
        super.onStart();

        try {
            if (securityWatchdog != null) {
                securityWatchdog.startMonitoring();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        // Restarts the progress reporter and, outside picture-in-picture, resumes playback only
        // when onPause recorded that it was playing, then posts a restore task 120 ms later.
        super.onResume();
        hideSystemUi();
        startWatchProgressReporter();
        refreshOverlayVisibility();
        keepServerSwitcherOnTop();

        try {
            if (playerController != null && !playerController.activity.isInPictureInPictureMode()) {
                if (playerController.player != null && playerController.autoPlay) {
                    playerController.player.setPlayWhenReady(true);
                    playerController.player.play();
                }

                if (playerController.playerView != null) {
                    playerController.playerView.postDelayed(new PlayerRestoreTask(playerController, 0), 120L);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public final void onPause() {
        // Progress is saved before pausing. Outside picture-in-picture, autoPlay records whether
        // playback was wanted and not ended, and the player pauses; inside picture-in-picture it
        // keeps playing.
        reportPlaybackProgress(false);
        progressHandler.removeCallbacks(progressReporter);
        super.onPause();

        try {
            if (playerController != null && !playerController.activity.isInPictureInPictureMode() && playerController.player != null) {
                playerController.autoPlay = playerController.player.getPlayWhenReady()
                        && playerController.player.getPlaybackState() != Player.STATE_ENDED;

                playerController.player.pause();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public final void onStop() {
        // Saves progress again and stops monitoring; the reporter is removed so it does not run
        // while stopped.
        reportPlaybackProgress(false);
        progressHandler.removeCallbacks(progressReporter);
        super.onStop();

        try {
            if (securityWatchdog != null) {
                securityWatchdog.stopMonitoring();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public final void onDestroy() {
        // Final report and timer cleanup come first. The controller's generation counter is raised
        // before release, keep-screen-on is cleared and the player field set to null, so later
        // code sees no player.
        reportPlaybackProgress(false);
        progressHandler.removeCallbacks(progressReporter);

        cancelServerSwitchTimer();
        super.onDestroy();

        try {
            if (playerController != null && playerController.player != null) {
                playerController.playerGeneration++;
                playerController.activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                playerController.showControlsOnly();
                playerController.player.release();
                playerController.player = null;
            }

            if (securityWatchdog != null) {
                securityWatchdog.stopMonitoring();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        try {
            if (playerController != null) {
                // The controller receives true when leaving picture-in-picture and false when
                // entering it.
                playerController.hideControllerDelayed(!isInPictureInPictureMode);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // The logo position is recomputed from the player view's current size.
        super.onConfigurationChanged(newConfig);
        updateOverlayLogoLayout();
        refreshOverlayVisibility();
    }

    public final void hideSystemUi() {
        // API 30 and above hide the bars through WindowInsetsController; older releases use the
        // sticky immersive flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();

            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                InsetsHelper.apply(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    /**
     * Null becomes an empty string, so callers can test isEmpty without null checks.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Removes every header whose trimmed name equals X-FX-Subtitle-Tracks, ignoring case, from the
     * given map and returns the trimmed value of the last such entry met, or "" when none or when
     * the map is null.
     */
    public static String extractSubtitleHeader(HashMap source) {
        String value = "";
        if (source == null) return value;
        Iterator iterator = source.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getKey() != null && "X-FX-Subtitle-Tracks".equalsIgnoreCase(((String) entry.getKey()).trim())) {
                value = trimOrEmpty((String) entry.getValue());
                iterator.remove();
            }
        }
        return value;
    }

    /**
     * Returns the URL's host, "none" for blank input, "unknown" when there is no host and
     * "invalid" when parsing fails.
     */
    public static String safeHost(String url) {
        try {
            if (url == null || url.trim().isEmpty()) return "none";
            String host = new URI(url.trim()).getHost();
            return host == null || host.trim().isEmpty() ? "unknown" : host;
        } catch (Throwable error) {
            return "invalid";
        }
    }

    /**
     * Picks the Arabic text when the default locale's language code starts with "ar", otherwise
     * the English one, including when reading the locale throws.
     */
    public static String pickLocalized(String arabic, String english) {
        try {
            String language = Locale.getDefault().getLanguage();

            if (language != null && language.toLowerCase(Locale.US).startsWith("ar")) {
                return arabic;
            }
        } catch (Throwable ignored) {}

        return english;
    }
}
