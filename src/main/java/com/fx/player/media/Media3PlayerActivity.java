/*
 * Plays a stream described by the launching Intent, keeps a switchable list of ServerItem entries,
 * and drives a Media3Helper that owns the ExoPlayer. Before playback starts, the URL may first be
 * resolved on a worker thread through OstoraResolver, StreamScraper or LocalMediaProxy. Each
 * attempt captures playbackAttemptToken, and every UI-thread callback or player listener drops its
 * result once the token has moved on; beginServerAttempt increments the token, so switching
 * servers invalidates work still in flight. Around playback the activity positions a remote logo
 * over the visible video rectangle and keeps the server row stacked above the player. It also
 * routes D-pad keys between the server row, the controller and the player, and requests an
 * interstitial for each stream number not yet marked in adShownForServer. When watch tracking is
 * enabled, it saves resume positions to SharedPreferences and broadcasts progress to a return
 * package.
 */
package com.fx.player.media;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.bridge.BaseActivity;
import app.bridge.InsetsHelper;
import app.bridge.InterstitialAds;
import app.bridge.InterstitialRequest;
import app.bridge.LocalMediaProxy;
import app.bridge.StreamScraper;
import app.bridge.OstoraResolver;
import app.bridge.ServerItem;
import app.bridge.ScrapeResult;
import app.bridge.StreamInfo;
import app.bridge.UrlPatterns;

@UnstableApi
public class  Media3PlayerActivity extends BaseActivity {

	/**
	 * The displayed title, passed to the helper in startPlayback. A non-empty server item title or
	 * a non-empty title from OstoraResolver replaces it.
	 */
	private String title = "";
	
	/**
	 * Built in initializeLogic once playerView is known. Its exoPlayer exists only after one of
	 * the initializePlayerWith calls, which is why most callers check helper.exoPlayer for null.
	 */
	public Media3Helper helper;
	/**
	 * Connection fields below belong to the selected server. applyPlaybackServer overwrites all of
	 * them with trimmed, non-null values, and resolvers, header overrides and the pscp.tv branch
	 * may later replace url, useragent, referer, origin or cookie.
	 */
	public String url = "";
	private String useragent = "";
	private String referer = "";
	private String origin = "";
	private String key = "";
	private String scheme = "";
	private String cookie = "";
	/**
	 * The values this class reacts to are "ostora", "dynamic_scraper", "genral" and "youtube",
	 * compared ignoring case. An empty server type becomes "direct" in applyPlaybackServer.
	 */
	private String serverType = "direct";
	/**
	 * Starts from the Intent and is re-read from it on every server change. onOstoraResolved sets
	 * it to true, and startPlayback may override the resulting playlist mode from serverMode or
	 * the URL.
	 */
	private boolean forceHls = false;
	private boolean forceTsExtractor = false;
	/**
	 * Extra request headers for the current server. applyPlaybackServer copies them from the
	 * server item; a dynamic scraper result replaces them.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<>();

	/**
	 * A non-empty value here or in sourceChannelId makes shouldResolveOstora true. These fields
	 * are not per-server, so every server choice then goes through OstoraResolver.
	 */
	private String sourceCatId = "";
	private String sourceChannelId = "";

	private String overlayLogo = "";
	private String overlayPosition = "top_right";
	/**
	 * Offsets in raw pixels, added to a 10 dp safe margin in updateOverlayLogoLayout. A centered
	 * position uses only overlayOffsetX as its left margin.
	 */
	private int overlayOffsetX = 0;
	private int overlayOffsetY = 0;
	/**
	 * Percent applied to the logo's base width of 18% of the video width, clamped to 30..250 when
	 * read from the Intent.
	 */
	private int overlayScalePercent = 100;
	/**
	 * Passed unchanged to Media3Helper.setForceIpFamilyPreference before the first playback
	 * starts.
	 */
	private String forceIpFamily = "";
	private String playbackType = "exo";
	/**
	 * A non-empty script name makes shouldResolveDynamicScraper true, whatever the server type.
	 */
	private String scraperScript = "";
	private String serversJson = "";
	/**
	 * Read once from the Intent and shared by all servers. The "world_cinema:" prefix, the
	 * ":progressive" and ":hls" suffixes, "planet_egy:progressive" and the "rediptv:" prefix
	 * select stream and buffer modes in startPlayback.
	 */
	private String serverMode = "";
	private ArrayList<ServerItem> serverItems = new ArrayList<>();
	/**
	 * Zero-based index into serverItems. The ad code and the initial_ad_stream_index extra use the
	 * one-based stream number, which is index + 1.
	 */
	public int selectedServerIndex = 0;
	/**
	 * Keyed by one-based stream number. A true entry stops maybeShowAdForSelectedServer from
	 * requesting an interstitial for that stream, and initializeLogic seeds it from the
	 * initial_ad_shown extras.
	 */
	public final SparseBooleanArray adShownForServer = new SparseBooleanArray();
	/**
	 * Set only for the duration of performServerSwitch, so a switchServer call that arrives during
	 * that window returns without doing anything.
	 */
	private boolean serverSwitchInProgress = false;
	private boolean mutedByInterstitial = false;
	/**
	 * The volume to restore after an interstitial. It is captured only on the first mute, so a
	 * second mute call does not overwrite it with 0.
	 */
	private float volumeBeforeInterstitial = 1.f;
	/**
	 * The stream number whose interstitial muted playback, or -1 when no mute is active.
	 */
	private int activeInterstitialStreamNumber = -1;

	/**
	 * Started in onStart and stopped in onStop and onDestroy.
	 */
	private SecurityWatchdog securityWatchdog;
	public ImageView overlayLogoView;
	private ProgressBar loadingProgressBar;
	private View loadingOverlay;
	private ProgressBar centerLoadingProgressBar;
	private View centerLoadingHolder;
	private View centerControlsView;
	private CustomPlayerView playerView;
	private LinearLayout serverSwitcher;
	private HorizontalScrollView serverSwitcherScroll;
	private View serverOverlayRoot;
	/**
	 * The logo is shown only when this and overlayPlaybackReady are both true; either one alone
	 * keeps it hidden.
	 */
	private boolean overlayBitmapLoaded = false;
	public boolean overlayPlaybackReady = false;
	/**
	 * Becomes true once the logo has been moved into the player's overlay frame. It is reset
	 * whenever a new logo load starts.
	 */
	private boolean overlayAttachedToPlayerOverlay = false;
	/**
	 * Width over height of the displayed video, including the pixel aspect ratio. It keeps the
	 * 16:9 default until the player reports a size.
	 */
	public float videoAspectRatio = 16f / 9f;
	/**
	 * Identifies the current playback attempt. Async callbacks compare the value they captured
	 * against it through isCurrentPlaybackAttempt.
	 */
	private int playbackAttemptToken = 1;
	/**
	 * Limits the world_cinema header retry to one per server selection. applyPlaybackServer resets
	 * it.
	 */
	private boolean worldCinemaHeaderFallbackTried = false;
	/**
	 * Watch tracking is on only when the session, content and source-key fields are all non-empty.
	 */
	private String watchSessionId = "";
	private String watchContentId = "";
	private String watchSourceKey = "";
	private String watchReturnPackage = "";
	private String watchTitle = "";
	private String watchSubtitle = "";
	private String watchPoster = "";
	private String watchBackdrop = "";
	private String watchKind = "";
	/**
	 * A position in milliseconds to seek to once playback is ready. resumeApplied records whether
	 * that seek has already been handled.
	 */
	private long pendingResumePositionMs = 0L;
	private boolean resumeApplied = false;
	/**
	 * Bound to the main looper, so the progress runnable runs on the UI thread, where ExoPlayer is
	 * accessed.
	 */
	public final Handler watchProgressHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reports progress and then reschedules itself through startWatchProgressReporter, which gives
	 * a 7-second loop. The loop ends when stopWatchProgressReporter removes the pending callback.
	 */
	private final Runnable watchProgressRunnable = new Runnable() {
		@Override
		public void run() {
			reportPlaybackProgress(false);
			startWatchProgressReporter();
		}
	};

	/**
	 * The view lookups in initialize must run before initializeLogic, because Media3Helper is
	 * constructed with playerView and the overlay code reads the cached views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		ImageButton backButton = findViewById(R.id.m3_back_button);
		if (backButton != null) backButton.setOnClickListener(v -> finish());
		securityWatchdog = new SecurityWatchdog(this);
		initialize(savedInstanceState);
		initializeLogic();
	}


	/**
	 * Caches the layout's views. Any of them may be null when the layout lacks the id, and later
	 * code checks for that.
	 */
	private void initialize(Bundle savedInstanceState) {
		playerView = findViewById(R.id.playerView);
		overlayLogoView = findViewById(R.id.fx_overlay_logo);
		loadingProgressBar = findViewById(R.id.loading_progress_bar);
		loadingOverlay = findViewById(R.id.m3_loading_overlay);
		centerLoadingProgressBar = findViewById(R.id.m3_center_loading_progress);
		centerLoadingHolder = findViewById(R.id.m3_center_loading_holder);
		centerControlsView = findViewById(R.id.exo_center_controls);
		serverSwitcher = findViewById(R.id.m3_server_switcher);
		serverSwitcherScroll = findViewById(R.id.m3_server_switcher_scroll);
		serverOverlayRoot = findViewById(R.id.m3_egy_overlay_root);
		if (playerView != null) {
			playerView.setVisibility(View.VISIBLE);
			// Wrapped in try/catch so that a failure in the player view setup does not stop
			// activity creation.
			try { playerView.setControllerAutoShow(true); } catch (Throwable ignored) {}
		}

		if (playerView != null) {
			// Fires on every size change of the player view, so the logo is placed again for the
			// new video rectangle after rotation, picture-in-picture or the first layout.
			playerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				updateOverlayLogoLayout();
				refreshOverlayVisibility();
			});
		}
	}

	/**
	 * Reads every launch extra, builds the server list and applies the first server, then starts
	 * the first attempt. After that it takes exactly one route: Ostora resolution, dynamic
	 * scraping, rejection with finish, or direct playback.
	 */
	private void initializeLogic() {
		helper = new Media3Helper(this, playerView);
		helper.setOnResizeModeChanged(() -> {
			updateOverlayLogoLayout();
			refreshOverlayVisibility();
		});
		// getStringExtra may return null here. The title text is therefore set only for a non-null
		// title; applyPlaybackServer replaces it later with a non-null value.
		title = getIntent().getStringExtra("title");
		TextView titleText = findViewById(R.id.m3_title_text);
		if (titleText != null && title != null) {
			titleText.setText(title);
		}
		url = getIntent().getStringExtra("url");
		useragent = getIntent().getStringExtra("useragent");
		referer = getIntent().getStringExtra("referer");
		origin = getIntent().getStringExtra("origin");
		cookie = getIntent().getStringExtra("cookie");
		key = getIntent().getStringExtra("key");
		scheme = getIntent().getStringExtra("scheme");
		serverType = getIntent().getStringExtra("server_type");
		forceHls = getIntent().getBooleanExtra("force_hls", false);
		forceTsExtractor = getIntent().getBooleanExtra("force_ts_extractor", false);
		extraHeaders = extractHeaders(getIntent().getSerializableExtra("headers"));
		sourceCatId = valueOrEmpty(getIntent().getStringExtra("source_cat_id"));
		sourceChannelId = valueOrEmpty(getIntent().getStringExtra("source_channel_id"));
		overlayLogo = valueOrEmpty(getIntent().getStringExtra("overlay_logo"));
		overlayPosition = valueOrEmpty(getIntent().getStringExtra("overlay_position"));
		overlayOffsetX = parseIntSafe(getIntent().getStringExtra("overlay_offset_x"), 0);
		overlayOffsetY = parseIntSafe(getIntent().getStringExtra("overlay_offset_y"), 0);
		// Out-of-range or unparsable scale values are normalized. For example, "400" becomes 250,
		// "10" becomes 30, and "abc" falls back to 100.
		overlayScalePercent = clamp(parseIntSafe(getIntent().getStringExtra("overlay_scale_percent"), 100), 30, 250);
		forceIpFamily = valueOrEmpty(getIntent().getStringExtra("force_ip_family"));
		playbackType = valueOrEmpty(getIntent().getStringExtra("type"));
		scraperScript = valueOrEmpty(getIntent().getStringExtra("script"));
		serversJson = valueOrEmpty(getIntent().getStringExtra("servers_json"));
		serverMode = valueOrEmpty(getIntent().getStringExtra("server_mode"));
		watchSessionId = valueOrEmpty(getIntent().getStringExtra("watch_session_id"));
		watchContentId = valueOrEmpty(getIntent().getStringExtra("watch_content_id"));
		watchSourceKey = valueOrEmpty(getIntent().getStringExtra("watch_source_key"));
		watchReturnPackage = valueOrEmpty(getIntent().getStringExtra("return_package"));
		watchTitle = valueOrEmpty(getIntent().getStringExtra("watch_title"));
		watchSubtitle = valueOrEmpty(getIntent().getStringExtra("watch_subtitle"));
		watchPoster = valueOrEmpty(getIntent().getStringExtra("watch_poster"));
		watchBackdrop = valueOrEmpty(getIntent().getStringExtra("watch_backdrop"));
		watchKind = valueOrEmpty(getIntent().getStringExtra("watch_kind"));
		// Takes the later of the caller's resume point and the locally stored one. For example, an
		// extra of 0 with a stored value of 120000 gives a pending resume at 120000 ms.
		pendingResumePositionMs = Math.max(parseLongSafe(getIntent().getStringExtra("resume_position_ms"), 0L), loadLocalResumePosition());
		// With nothing to resume, resumeApplied is set to true so that maybeApplyWatchResume does
		// nothing.
		resumeApplied = pendingResumePositionMs <= 0L;

		if (getIntent().getBooleanExtra("initial_ad_shown", false)) {
			// The default of 1 marks the first server's stream as already having shown its ad.
			// Values below 1 are ignored.
			int shownStream = getIntent().getIntExtra("initial_ad_stream_index", 1);
			if (shownStream >= 1) adShownForServer.put(shownStream, true);
		}

		// The top-level extras are packed into a fallback ServerItem and handed to
		// ServerItem.parseList together with servers_json.
		ServerItem fallback = ServerItem.create(title, url, useragent, referer, origin, cookie, key, scheme, serverType, playbackType, scraperScript, extraHeaders);
		serverItems = ServerItem.parseList(serversJson, fallback);
		// Selecting index 0 overwrites the raw extras read above with the first item's trimmed
		// values. For an empty list, the raw values stay as they are.
		if (!serverItems.isEmpty()) applyPlaybackServer(0, false);
		helper.setForceIpFamilyPreference(forceIpFamily);

		applyOverlayLogo();
		setupServerSwitcher();
		// The token is incremented here, before any resolver captures it, so every async path that
		// follows carries the current attempt's token.
		beginServerAttempt(true);

		// The resolver paths run before the URL checks, because the starting URL is not the final
		// stream address in those cases. Each resolver validates the URL it produces.
		if (shouldResolveOstora()) {
			resolveOstora();
			return;
		}
		if (shouldResolveDynamicScraper()) {
			resolveDynamicScraperAndStart();
			return;
		}
		// URLs containing "url-stream" are refused with a long toast, and the activity closes.
		if (url != null && url.toLowerCase(Locale.US).contains("url-stream")) {
			Toast.makeText(this, "يجب فتح روابط url-stream من تطبيق FOX TV.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Anything that is neither bridge input nor an http or https URL closes the activity
		// before a player is created.
		if (!isUrlSecure(url)) {
			Toast.makeText(this, "رابط غير آمن أو غير مدعوم.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		startPlayback();
	}

	/**
	 * Converts a Serializable extra into string pairs. A non-Map value, including null, gives an
	 * empty map; entries with a null key or value are skipped; other types are stringified, so an
	 * Integer 5 becomes "5".
	 */
	private HashMap<String, String> extractHeaders(Object value) {
		HashMap<String, String> result = new HashMap<>();
		if (!(value instanceof Map)) return result;
		Map<?, ?> source = (Map<?, ?>) value;
		for (Map.Entry<?, ?> entry : source.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) continue;
			result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		return result;
	}

	/**
	 * Resets all three overlay flags, so a new logo must both load and see playback ready again
	 * before it shows. With an empty logo URL the view stays hidden.
	 */
	private void applyOverlayLogo() {
		if (overlayLogoView == null) return;
		overlayBitmapLoaded = false;
		overlayPlaybackReady = false;
		overlayAttachedToPlayerOverlay = false;
		if (valueOrEmpty(overlayLogo).isEmpty()) {
			overlayLogoView.setVisibility(View.GONE);
			return;
		}
		overlayLogoView.setVisibility(View.GONE);
		// The network fetch runs on a plain background thread, because HttpURLConnection must not
		// run on the main thread.
		new Thread(this::loadOverlayLogoImage).start();
	}

	/**
	 * Downloads and decodes the logo with 12-second connect and read timeouts, following
	 * redirects. An exception leaves the bitmap null, and the result is posted to the UI thread in
	 * either case.
	 */
	private void loadOverlayLogoImage() {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(overlayLogo).openConnection();
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(12000);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream inputStream = connection.getInputStream()) {
				// decodeStream returns null for data it cannot decode. That null reaches
				// onOverlayLogoDecoded, which then hides the logo.
				bitmap = BitmapFactory.decodeStream(inputStream);
			}
		} catch (Exception ignored) {
		} finally {
			if (connection != null) connection.disconnect();
		}
		Bitmap finalBitmap = bitmap;
		runOnUiThread(() -> onOverlayLogoDecoded(finalBitmap));
	}

	/**
	 * Stores the bitmap and marks it loaded. The logo becomes visible only if
	 * refreshOverlayVisibility also finds playback ready.
	 */
	private void onOverlayLogoDecoded(Bitmap bitmap) {
		if (overlayLogoView == null) return;
		if (bitmap == null) {
			overlayLogoView.setVisibility(View.GONE);
			return;
		}
		overlayLogoView.setImageBitmap(bitmap);
		overlayBitmapLoaded = true;
		updateOverlayLogoLayout();
		refreshOverlayVisibility();
	}

	/**
	 * The static form that DispatchTask kind 14 calls.
	 */
	public static void onOverlayLogoDecoded(Media3PlayerActivity activity, Bitmap bitmap) {
		// Delegates to the instance method, so the same null-bitmap handling applies.
		activity.onOverlayLogoDecoded(bitmap);
	}

	/**
	 * Defers the reparenting by 16 ms, about one frame at 60 Hz. Extra posts queued before the
	 * first one runs return early once the attached flag is set.
	 */
	private void attachOverlayToPlayerOverlayIfNeeded() {
		if (!overlayAttachedToPlayerOverlay && playerView != null && overlayLogoView != null) {
			playerView.postDelayed(this::attachOverlayToPlayerOverlay, 16L);
		}
	}

	/**
	 * Moves the logo into the player view's overlay FrameLayout so that it sits over the video.
	 * Any Throwable leaves overlayAttachedToPlayerOverlay false, and the next visibility refresh
	 * tries again.
	 */
	private void attachOverlayToPlayerOverlay() {
		if (overlayAttachedToPlayerOverlay || playerView == null || overlayLogoView == null) return;
		try {
			FrameLayout overlayFrame = playerView.getOverlayFrameLayout();
			if (overlayFrame == null) return;
			ViewGroup.LayoutParams oldParams = overlayLogoView.getLayoutParams();
			ViewGroup oldParent = overlayLogoView.getParent() instanceof ViewGroup ? (ViewGroup) overlayLogoView.getParent() : null;
			// A view can have only one parent; without removing it first, addView would throw
			// IllegalStateException.
			if (oldParent != null && oldParent != overlayFrame) oldParent.removeView(overlayLogoView);
			if (overlayLogoView.getParent() == null) {
				FrameLayout.LayoutParams params;
				// The copy constructor keeps the existing width, gravity and margins. Other
				// parameter types get a 96 dp wide, top-end default.
				if (oldParams instanceof FrameLayout.LayoutParams) {
					params = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) oldParams);
				} else {
					params = new FrameLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.END | Gravity.TOP;
				}
				overlayFrame.addView(overlayLogoView, params);
			}
			// With clipping disabled, a logo placed by margins near the frame edge is not cut off
			// by the frame's bounds or padding.
			overlayFrame.setClipChildren(false);
			overlayFrame.setClipToPadding(false);
			// Not clickable and not focusable, so the logo takes no touches or D-pad focus from
			// the controller or the server buttons.
			overlayLogoView.setClickable(false);
			overlayLogoView.setFocusable(false);
			overlayLogoView.setAlpha(1.f);
			overlayAttachedToPlayerOverlay = true;
			updateOverlayLogoLayout();
			overlayLogoView.setVisibility(View.VISIBLE);
			overlayFrame.bringChildToFront(overlayLogoView);
			overlayLogoView.bringToFront();
		} catch (Throwable ignored) {}
	}

	/**
	 * Rebuilds the server buttons from scratch on every call, so the selected state follows
	 * selectedServerIndex. With zero or one server the row and its container are hidden.
	 */
	private void setupServerSwitcher() {
		if (serverSwitcher == null) return;
		serverSwitcher.removeAllViews();
		View switcherContainer = getServerSwitcherContainer();
		if (serverItems == null || serverItems.size() <= 1) {
			serverSwitcher.setVisibility(View.GONE);
			if (switcherContainer != null) switcherContainer.setVisibility(View.GONE);
			return;
		}
		serverSwitcher.setVisibility(View.VISIBLE);
		if (switcherContainer != null) switcherContainer.setVisibility(View.VISIBLE);
		serverSwitcher.setOrientation(LinearLayout.HORIZONTAL);
		serverSwitcher.setGravity(Gravity.CENTER_VERTICAL);
		serverSwitcher.setClipChildren(false);
		serverSwitcher.setClipToPadding(false);
		for (int i = 0; i < serverItems.size(); i++) {
			ServerItem item = serverItems.get(i);
			TextView button = new TextView(this);
			// An item without a title gets a numbered fallback label built from i + 1.
			button.setText(valueOrEmpty(item.title).isEmpty() ? ("سيرفر " + (i + 1)) : item.title);
			button.setTextColor(0xFFFFFFFF);
			button.setTextSize(12f);
			button.setTypeface(Typeface.DEFAULT_BOLD);
			button.setGravity(Gravity.CENTER);
			button.setFocusable(true);
			button.setFocusableInTouchMode(false);
			button.setClickable(true);
			button.setSingleLine(true);
			button.setIncludeFontPadding(false);
			button.setMinWidth(dp(84));
			button.setPadding(dp(14), 0, dp(14), 0);
			// Marks only the button of the playing server as selected, independent of focus.
			button.setSelected(i == selectedServerIndex);
			button.setBackgroundResource(R.drawable.bg_server_btn);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
			params.setMargins(0, 0, dp(8), 0);
			button.setLayoutParams(params);
			// Copied into a final local, because the lambdas below must capture a value that does
			// not change.
			final int index = i;
			button.setOnFocusChangeListener((view, hasFocus) -> onServerButtonFocusChanged(index, view, hasFocus));
			button.setOnClickListener(view -> onServerButtonClicked(index, view));
			button.setOnKeyListener((view, keyCode, event) -> handleServerButtonKey(index, view, keyCode, event));
			serverSwitcher.addView(button);
		}
		keepServerSwitcherOnTop();
	}

	/**
	 * Prefers the scroll view. Otherwise it uses the row's direct parent, and only then the row
	 * itself.
	 */
	private View getServerSwitcherContainer() {
		if (serverSwitcherScroll != null) return serverSwitcherScroll;
		if (serverSwitcher != null && serverSwitcher.getParent() instanceof View) return (View) serverSwitcher.getParent();
		return serverSwitcher;
	}

	/**
	 * Re-asserts the stacking of the overlay root, the server container and the row, with
	 * elevations of 140, 142 and 143 dp. It is re-run from the loading UI, resume, window focus
	 * and fixed delays after playback starts, so the order set here is applied again after later
	 * view changes.
	 */
	public final void keepServerSwitcherOnTop() {
		View overlayRoot = serverOverlayRoot != null ? serverOverlayRoot : findViewById(R.id.m3_egy_overlay_root);
		View topOverlay = findViewById(R.id.m3_top_overlay);
		View switcherContainer = getServerSwitcherContainer();
		if (overlayRoot != null) {
			overlayRoot.setVisibility(View.VISIBLE);
			overlayRoot.setAlpha(1.f);
			// Not clickable, so the overlay root itself does not consume taps meant for the player
			// below it.
			overlayRoot.setClickable(false);
			overlayRoot.setElevation(dp(140));
			overlayRoot.setTranslationZ(dp(140));
			overlayRoot.bringToFront();
		}
		if (topOverlay != null) {
			topOverlay.setVisibility(View.VISIBLE);
			topOverlay.setAlpha(1.f);
		}
		// The row is raised only when there is more than one server, matching the condition under
		// which setupServerSwitcher shows it.
		if (serverSwitcher != null && serverItems != null && serverItems.size() > 1) {
			if (switcherContainer != null) {
				switcherContainer.setVisibility(View.VISIBLE);
				switcherContainer.setAlpha(1.f);
				switcherContainer.setElevation(dp(142));
				switcherContainer.setTranslationZ(dp(142));
				switcherContainer.bringToFront();
			}
			serverSwitcher.setVisibility(View.VISIBLE);
			serverSwitcher.setAlpha(1.f);
			serverSwitcher.setElevation(dp(143));
			serverSwitcher.setTranslationZ(dp(143));
			serverSwitcher.bringToFront();
		}
		// A second pass 120 ms later re-applies the overlay root's position after the current
		// layout pass.
		if (playerView != null) playerView.postDelayed(this::bringServerOverlayToFront, 120);
	}

	private void bringServerOverlayToFront() {
		View overlayRoot = serverOverlayRoot != null ? serverOverlayRoot : findViewById(R.id.m3_egy_overlay_root);
		if (overlayRoot != null) {
			overlayRoot.setVisibility(View.VISIBLE);
			overlayRoot.bringToFront();
			overlayRoot.setElevation(dp(140));
			overlayRoot.setTranslationZ(dp(140));
		}
	}

	/**
	 * Reacts only to ACTION_DOWN. At the row's ends, left and right return false so the default
	 * focus search can leave the row; for example, with 3 servers, pressing right on index 2 is
	 * not consumed. Down opens the controller, and confirm keys switch server.
	 */
	private boolean handleServerButtonKey(int index, View view, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (index < serverItems.size() - 1) {
				serverSwitcher.getChildAt(index + 1).requestFocus();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (index > 0) {
				serverSwitcher.getChildAt(index - 1).requestFocus();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (helper != null) {
				helper.setControllerVisibility(true);
				helper.requestDefaultControllerFocus();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			switchServer(index);
			return true;
		}
		return false;
	}

	/**
	 * Selected reflects whether this is the playing server, not focus. Focus only scales the
	 * button to 105.5% over 110 ms.
	 */
	private void onServerButtonFocusChanged(int index, View view, boolean hasFocus) {
		view.setSelected(index == selectedServerIndex);
		view.animate().scaleX(hasFocus ? 1.055f : 1.f).scaleY(hasFocus ? 1.055f : 1.f).setDuration(110).start();
	}

	private void onServerButtonClicked(int index, View view) {
		switchServer(index);
	}

	/**
	 * Builds a rounded background with a 22 dp corner radius. The fill depends on whether the
	 * server is selected; the stroke is 2 dp and the brightest color when focused, otherwise 1 dp
	 * in a selected or idle color.
	 */
	private GradientDrawable makeServerButtonBg(boolean selected, boolean focused) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(dp(22));
		drawable.setColor(selected ? 0xE03D9FE8 : 0x6611161D);
		drawable.setStroke(dp(focused ? 2 : 1), focused ? 0xFF75C8FF : (selected ? 0xFF57B5F5 : 0x5546525F));
		return drawable;
	}

	/**
	 * Ignores out-of-range indexes, the current server, and calls made while a switch is running.
	 * A current position of at least 15 s becomes the resume point for the new server; at 9 s, for
	 * example, the earlier pending value is kept.
	 */
	private void switchServer(int index) {
		if (index < 0 || index >= serverItems.size() || index == selectedServerIndex || serverSwitchInProgress) return;
		try {
			if (helper != null && helper.exoPlayer != null) {
				long currentPositionForResume = Math.max(0L, helper.exoPlayer.getCurrentPosition());
				if (currentPositionForResume >= 15000L) {
					pendingResumePositionMs = currentPositionForResume;
					resumeApplied = false;
				}
			}
		} catch (Throwable ignored) {}
		// Reports before the switch so that the old stream's position is saved while its player
		// still holds it.
		reportPlaybackProgress(false);
		serverSwitchInProgress = true;
		int streamNumber = index + 1;
		try {
			performServerSwitch(index);
		} finally {
			serverSwitchInProgress = false;
		}
		// The interstitial is requested after the new server's attempt has been set up, using the
		// one-based stream number.
		maybeShowAdForSelectedServer(index, streamNumber);
	}

	/**
	 * Order matters here. The old player stops before the server fields change, the row is rebuilt
	 * to move the selection, and the token is bumped before a resolver captures it. Unlike the
	 * first start, a bad URL here shows a toast and keeps the activity open.
	 */
	private void performServerSwitch(int index) {
		if (index < 0 || index >= serverItems.size() || index == selectedServerIndex) return;
		stopCurrentPlayerForServerSwitch();
		applyPlaybackServer(index, true);
		setupServerSwitcher();
		focusSelectedServerButton();
		beginServerAttempt(true);
		if (shouldResolveOstora()) {
			resolveOstora();
		} else if (shouldResolveDynamicScraper()) {
			resolveDynamicScraperAndStart();
		} else if (!isUrlSecure(url)) {
			hideLoadingUi();
			Toast.makeText(this, "رابط غير آمن أو غير مدعوم.", Toast.LENGTH_LONG).show();
		} else {
			startPlayback();
		}
	}

	/**
	 * Each teardown step has its own try block, so a failure in one does not skip the others. The
	 * saved resume point takes the later of the pending value and the live position.
	 */
	private void stopCurrentPlayerForServerSwitch() {
		try {
			if (helper != null && helper.exoPlayer != null && isWatchTrackingEnabled()) {
				pendingResumePositionMs = Math.max(pendingResumePositionMs, helper.exoPlayer.getCurrentPosition());
				resumeApplied = pendingResumePositionMs <= 0L;
				reportPlaybackProgress(false);
			}
		} catch (Throwable ignored) {}
		// The error listener is cleared before stop and clear run. The attempt token is still
		// current at this point, so errors raised by tearing down the old media would otherwise be
		// reported.
		try { if (playerView != null) playerView.setOnPlayerErrorListener(null); } catch (Throwable ignored) {}
		try { if (helper != null) helper.cancelCurrentPlaybackForServerSwitch(); } catch (Throwable ignored) {}
		try {
			if (helper != null && helper.exoPlayer != null) {
				helper.exoPlayer.setPlayWhenReady(false);
				helper.exoPlayer.stop();
				helper.exoPlayer.clearMediaItems();
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Requests an interstitial only for a stream number of 1 or more that is not yet marked true
	 * in adShownForServer.
	 */
	private void maybeShowAdForSelectedServer(int index, int streamNumber) {
		if (streamNumber < 1 || adShownForServer.get(streamNumber, false)) return;
		InterstitialRequest request = new InterstitialRequest();
		request.activity = this;
		request.serverIndex = index;
		request.streamNumber = streamNumber;
		InterstitialAds.show(this, streamNumber, request);
	}

	/**
	 * Mutes by setting the volume to 0 and records which stream caused the mute. It does nothing
	 * when no player exists.
	 */
	public final void mutePlaybackForInterstitial(int streamNumber) {
		try {
			if (helper != null && helper.exoPlayer != null) {
				if (!mutedByInterstitial) {
					volumeBeforeInterstitial = helper.exoPlayer.getVolume();
				}
				helper.exoPlayer.setVolume(0.f);
				mutedByInterstitial = true;
				activeInterstitialStreamNumber = streamNumber;
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Restores the saved volume only when the finishing stream matches the one that muted, or when
	 * no stream was recorded. The finally block clears the mute state in every case.
	 */
	public final void restorePlaybackAfterInterstitial(int streamNumber) {
		try {
			if (mutedByInterstitial && (activeInterstitialStreamNumber < 1 || activeInterstitialStreamNumber == streamNumber)) {
				if (helper != null && helper.exoPlayer != null) {
					helper.exoPlayer.setVolume(volumeBeforeInterstitial);
				}
			}
		} catch (Throwable ignored) {
		} finally {
			mutedByInterstitial = false;
			activeInterstitialStreamNumber = -1;
		}
	}

	/**
	 * Makes the row visible and on top, then focuses the selected server's button. The index is
	 * clamped to the children present; for example, a selected index of 5 with 3 buttons focuses
	 * button 2.
	 */
	private void focusSelectedServerButton() {
		if (serverSwitcher == null || serverSwitcher.getVisibility() != View.VISIBLE || serverSwitcher.getChildCount() == 0) return;
		View container = getServerSwitcherContainer();
		if (container != null) container.setVisibility(View.VISIBLE);
		keepServerSwitcherOnTop();
		int idx = Math.max(0, Math.min(selectedServerIndex, serverSwitcher.getChildCount() - 1));
		serverSwitcher.getChildAt(idx).requestFocus();
	}

	/**
	 * Walks up the focused view's parents looking for the server row, so it is true when focus is
	 * on any button inside the row or on the row itself.
	 */
	private boolean isServerSwitcherFocused() {
		View current = getCurrentFocus();
		if (current == null || serverSwitcher == null) return false;
		ViewParent parent = current.getParent();
		while (parent instanceof View) {
			if (parent == serverSwitcher) return true;
			parent = parent.getParent();
		}
		return current == serverSwitcher;
	}

	/**
	 * Loads one server's settings into the activity fields and resets the world_cinema retry flag.
	 * Empty server and playback types fall back to "direct" and "exo".
	 */
	private void applyPlaybackServer(int index, boolean resetHeaders) {
		if (index < 0 || index >= serverItems.size()) return;
		selectedServerIndex = index;
		worldCinemaHeaderFallbackTried = false;
		ServerItem item = serverItems.get(index);
		if (!valueOrEmpty(item.title).isEmpty()) {
			title = item.title;
		}
		url = valueOrEmpty(item.url);
		useragent = valueOrEmpty(item.useragent);
		referer = valueOrEmpty(item.referer);
		origin = valueOrEmpty(item.origin);
		cookie = valueOrEmpty(item.cookie);
		key = valueOrEmpty(item.key);
		scheme = valueOrEmpty(item.scheme);
		serverType = valueOrEmpty(item.serverType).isEmpty() ? "direct" : valueOrEmpty(item.serverType);
		playbackType = valueOrEmpty(item.playbackType).isEmpty() ? "exo" : valueOrEmpty(item.playbackType);
		scraperScript = valueOrEmpty(item.scraperScript);
		// Re-reading the Intent undoes the forceHls = true that onOstoraResolved may have set for
		// a previous server.
		forceHls = getIntent().getBooleanExtra("force_hls", false);
		forceTsExtractor = getIntent().getBooleanExtra("force_ts_extractor", false);
		// A fresh map, so later header overrides or a scraper result never modify the item's own
		// header map.
		extraHeaders = new HashMap<>();
		extraHeaders.putAll(item.headers);
		TextView titleText = findViewById(R.id.m3_title_text);
		if (titleText != null) titleText.setText(title);
	}

	/**
	 * Snapshots the URL, script and headers on the UI thread before the worker starts, so a
	 * concurrent server switch cannot change what this attempt sends.
	 */
	private void resolveDynamicScraperAndStart() {
		showLoadingUi();
		int token = playbackAttemptToken;
		String sourceUrl = url;
		String scriptName = scraperScript;
		HashMap<String, String> requestHeaders = StreamScraper.toHeaderMap(extraHeaders);
		StreamScraper.putHeader(requestHeaders, "User-Agent", useragent);
		StreamScraper.putHeader(requestHeaders, "Referer", referer);
		StreamScraper.putHeader(requestHeaders, "Origin", origin);
		StreamScraper.putHeader(requestHeaders, "Cookie", cookie);
		// A named thread. Its result comes back through the token check in the callbacks below.
		new Thread(() -> fetchDynamicScraperResult(sourceUrl, scriptName, requestHeaders, token), "fx-dynamic-scraper").start();
	}

	/**
	 * Any Throwable, including errors, becomes a failure callback on the UI thread, so the loading
	 * UI is always cleared for the current attempt.
	 */
	private void fetchDynamicScraperResult(String sourceUrl, String scriptName, HashMap<String, String> requestHeaders, int token) {
		try {
			ScrapeResult result = StreamScraper.fetchStream(this, sourceUrl, scriptName, requestHeaders);
			runOnUiThread(() -> onDynamicScraperResolved(token, result));
		} catch (Throwable error) {
			runOnUiThread(() -> onDynamicScraperFailed(token));
		}
	}

	/**
	 * Drops stale results. The scraper's headers fully replace extraHeaders, and recognised header
	 * names are copied into the connection fields. An unusable URL shows a toast but does not
	 * close the activity.
	 */
	private void onDynamicScraperResolved(int token, ScrapeResult result) {
		if (!isCurrentPlaybackAttempt(token)) return;
		url = valueOrEmpty(result.url);
		extraHeaders = result.headers;
		applyHeaderOverrides(extraHeaders);
		if (!isUrlSecure(url)) {
			hideLoadingUi();
			Toast.makeText(this, "تعذر استخراج رابط بث صالح.", Toast.LENGTH_LONG).show();
			return;
		}
		startPlayback();
	}

	private void onDynamicScraperFailed(int token) {
		if (!isCurrentPlaybackAttempt(token)) return;
		hideLoadingUi();
		Toast.makeText(this, "فشل تحليل رابط البث. تم حفظ Log داخل FX Player.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Lifts header values into the dedicated fields, matching names case-insensitively after
	 * trimming; empty values are skipped. For example, {"User-Agent": "X"} sets useragent to "X".
	 * The headers also stay in extraHeaders.
	 */
	private void applyHeaderOverrides(HashMap<String, String> headers) {
		if (headers == null) return;
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			String headerName = valueOrEmpty(entry.getKey()).toLowerCase(Locale.US);
			String value = valueOrEmpty(entry.getValue());
			if (value.isEmpty()) continue;
			if ("user-agent".equals(headerName) || "useragent".equals(headerName)) useragent = value;
			else if ("referer".equals(headerName)) referer = value;
			else if ("origin".equals(headerName)) origin = value;
			else if ("cookie".equals(headerName)) cookie = value;
		}
	}

	/**
	 * True for the "ostora" server type or for any non-empty source category or channel id.
	 */
	private boolean shouldResolveOstora() {
		return "ostora".equalsIgnoreCase(valueOrEmpty(serverType)) || !valueOrEmpty(sourceCatId).isEmpty() || !valueOrEmpty(sourceChannelId).isEmpty();
	}

	private boolean shouldResolveDynamicScraper() {
		return "dynamic_scraper".equalsIgnoreCase(valueOrEmpty(serverType)) || !valueOrEmpty(scraperScript).isEmpty();
	}

	/**
	 * The worker reads sourceCatId and sourceChannelId directly. These are set once in
	 * initializeLogic and are not changed afterwards.
	 */
	private void resolveOstora() {
		showLoadingUi();
		int token = playbackAttemptToken;
		new Thread(() -> resolveOstoraChannel(token)).start();
	}

	private void resolveOstoraChannel(int token) {
		try {
			StreamInfo info = OstoraResolver.resolve(sourceCatId, sourceChannelId);
			runOnUiThread(() -> onOstoraResolved(token, info));
		} catch (Exception error) {
			runOnUiThread(() -> onOstoraFailed(token));
		}
	}

	/**
	 * Drops stale results. The title and user agent are replaced only by non-empty values, and HLS
	 * is forced for every resolved channel. An empty or non-http URL closes the activity.
	 */
	private void onOstoraResolved(int token, StreamInfo info) {
		if (!isCurrentPlaybackAttempt(token)) return;
		url = valueOrEmpty(info.url);
		if (!valueOrEmpty(info.title).isEmpty()) title = info.title;
		if (!valueOrEmpty(info.userAgent).isEmpty()) useragent = info.userAgent;
		forceHls = true;
		forceTsExtractor = info.forceTsExtractor;
		TextView titleText = findViewById(R.id.m3_title_text);
		if (titleText != null && title != null) titleText.setText(title);
		if (url.isEmpty()) {
			hideLoadingUi();
			Toast.makeText(this, "تعذر استخراج رابط قناة Ostora", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (!isUrlSecure(url)) {
			hideLoadingUi();
			Toast.makeText(this, "رابط Ostora غير صالح", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		startPlayback();
	}

	private void onOstoraFailed(int token) {
		if (!isCurrentPlaybackAttempt(token)) return;
		hideLoadingUi();
		Toast.makeText(this, "فشل في جلب بث Ostora", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Runs on a worker thread. It extracts the source URL, prefixes it with schemePrefix(),
	 * obtains the proxy URL for it and starts preloading; an IOException is thrown when no source
	 * URL can be extracted.
	 */
	private String resolveBridgePlaybackUrl(String input) throws IOException {
		String originalUrl = LocalMediaProxy.extractSourceUrl(input);
		if (originalUrl == null || originalUrl.isEmpty()) {
			throw new IOException("Invalid input: " + input);
		}
		String normalizedInput = schemePrefix() + originalUrl;
		LocalMediaProxy proxyServer = LocalMediaProxy.getInstance(this);
		String proxyUrl = proxyServer.getProxyUrl(normalizedInput);
		proxyServer.preload(normalizedInput);
		return proxyUrl;
	}

	/**
	 * Any Throwable from resolution ends in onBridgePlaybackFailed, which closes the activity for
	 * the current attempt.
	 */
	private void fetchBridgePlaybackUrl(int token) {
		try {
			String proxyUrl = resolveBridgePlaybackUrl(url);
			runOnUiThread(() -> onPlaybackUrlResolved(token, proxyUrl));
		} catch (Throwable error) {
			runOnUiThread(() -> onBridgePlaybackFailed(token));
		}
	}

	/**
	 * Continues with startPlaybackInternal rather than startPlayback, so the bridge check is not
	 * run again on the proxy URL.
	 */
	private void onPlaybackUrlResolved(int token, String proxyUrl) {
		if (!isCurrentPlaybackAttempt(token)) return;
		url = proxyUrl;
		startPlaybackInternal();
	}

	private void onBridgePlaybackFailed(int token) {
		if (!isCurrentPlaybackAttempt(token)) return;
		hideLoadingUi();
		Toast.makeText(this, "تعذر تهيئة البث.", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Pushes the headers to the helper and picks the stream modes. For example, "genral" turns on
	 * both the playlist and TS modes; a serverMode of "world_cinema:x:progressive" turns both off;
	 * and the "youtube" type turns on the playlist mode with the TS mode off. The progressive
	 * check comes first and wins.
	 */
	private void startPlayback() {
		keepServerSwitcherOnTop();
		helper.setTitle(title);
		helper.setUserAgent(useragent);
		helper.setReferer(referer);
		helper.setCookie(cookie);
		helper.setOrigin(origin);
		helper.setAdditionalHeaders(extraHeaders);
		boolean playlistMode = forceHls || "genral".equalsIgnoreCase(serverType);
		boolean tsExtractorMode = forceTsExtractor || "genral".equalsIgnoreCase(serverType);
		String normalizedServerMode = valueOrEmpty(serverMode).toLowerCase(Locale.US);
		boolean worldCinemaProgressiveMode = normalizedServerMode.startsWith("world_cinema:") && normalizedServerMode.endsWith(":progressive");
		boolean worldCinemaHlsMode = normalizedServerMode.startsWith("world_cinema:") && normalizedServerMode.endsWith(":hls");
		if (worldCinemaProgressiveMode) {
			playlistMode = false;
			tsExtractorMode = false;
		} else if (worldCinemaHlsMode
				|| "youtube".equalsIgnoreCase(valueOrEmpty(serverType))
				|| (!normalizedServerMode.startsWith("world_cinema:") && isYoutubeGoogleVideoUrl(url))) {
			playlistMode = true;
			tsExtractorMode = false;
		}
		helper.setForceHlsPlaylist(playlistMode);
		helper.setForceTsExtractorForHls(tsExtractorMode);
		boolean planetProgressiveMode = "planet_egy:progressive".equalsIgnoreCase(normalizedServerMode);
		String currentUrlLower = valueOrEmpty(url).toLowerCase(Locale.US);
		// The red buffer profile is matched by serverMode or by URL path markers. The second
		// profile flag can only be true when this one is false.
		boolean redStreamBufferProfile = normalizedServerMode.startsWith("rediptv:")
				|| currentUrlLower.contains("/__red/")
				|| currentUrlLower.contains("/__redm/")
				|| currentUrlLower.contains("cdn.relay.example");
		helper.setPlaybackBufferProfile(redStreamBufferProfile,
				!redStreamBufferProfile && ("ostora".equalsIgnoreCase(serverType) || planetProgressiveMode));
		// This check runs after the helper has been configured. An empty URL closes the activity
		// with a short toast.
		if (url == null || url.isEmpty()) {
			Toast.makeText(this, "URL is empty!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		int token = playbackAttemptToken;
		showLoadingUi();
		// Bridge input is resolved on a worker thread, and playback continues from
		// onPlaybackUrlResolved.
		if (looksLikeBridgeInput(url)) {
			showLoadingUi();
			new Thread(() -> fetchBridgePlaybackUrl(token)).start();
			return;
		}
		startPlaybackInternal();
	}

	/**
	 * Creates the player for the current URL and attaches the state and error listeners under the
	 * current token. It then re-asserts the server row at several delays.
	 */
	private void startPlaybackInternal() {
		final int token = playbackAttemptToken;
		showLoadingUi();
		// For URLs containing "pscp.tv", fixed user agent, referer and origin values replace
		// whatever the server supplied.
		if (url.contains("pscp.tv")) {
			useragent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36";
			referer = "https://www.pscp.tv/";
			origin = "https://www.pscp.tv";
			helper.setUserAgent(useragent);
			helper.setReferer(referer);
			helper.setOrigin(origin);
		}
		UrlPatterns.logPlayback(this, url, useragent, referer, origin, cookie, extraHeaders);
		// DRM path: a "clearkey" scheme uses clear-key setup. Any other non-null scheme also uses
		// it when the key contains ":" and no "http", so "kid:key" qualifies. Everything else,
		// including a null scheme, goes through the license path.
		if (scheme != null) {
			if (scheme.equals("clearkey")) {
				helper.initializePlayerWithClearKey(url, key, scheme);
			} else {
				if (key != null && key.contains(":") && !key.contains("http") && !key.contains("https")) {
					helper.initializePlayerWithClearKey(url, key, scheme);
				} else {
					helper.initializePlayerWithLicense(url, key, scheme);
				}
			}
		} else {
			helper.initializePlayerWithLicense(url, key, scheme);
		}
		// Runs after player initialization, because attachOverlayPlayerListener returns early
		// while exoPlayer is null.
		attachOverlayPlayerListener(token);
		keepServerSwitcherOnTop();
		// Re-runs the row stacking at fixed delays from 120 ms to 3200 ms after the player starts.
		if (playerView != null) {
			playerView.postDelayed(this::keepServerSwitcherOnTop, 120);
			playerView.postDelayed(this::keepServerSwitcherOnTop, 350);
			playerView.postDelayed(this::keepServerSwitcherOnTop, 900);
			playerView.postDelayed(this::keepServerSwitcherOnTop, 1800);
			playerView.postDelayed(this::keepServerSwitcherOnTop, 3200);
		}
		// Errors from a superseded attempt are ignored. A world_cinema 403 may trigger one header
		// retry; otherwise the loading UI is cleared and the message is shown along with a note
		// that it was logged.
		playerView.setOnPlayerErrorListener((errorCode, errorMessage, error) -> {
			if (!isCurrentPlaybackAttempt(token)) return;
			String safeMessage = errorMessage == null || errorMessage.trim().isEmpty()
					? "Playback failed."
					: errorMessage;
			if (tryWorldCinemaHeaderFallback(error, token)) return;
			hideLoadingUi();
			UrlPatterns.logError(error);
			Toast.makeText(Media3PlayerActivity.this, safeMessage + "\nتم حفظ تفاصيل الخطأ في سجل FX Player.", Toast.LENGTH_LONG).show();
		});
	}

	/**
	 * Also false once the activity is finishing, so late callbacks do not start playback or show
	 * toasts during teardown.
	 */
	public final boolean isCurrentPlaybackAttempt(int token) {
		return token == playbackAttemptToken && !isFinishing();
	}

	/**
	 * Incrementing the token invalidates every callback and listener tied to the previous attempt.
	 * The reflective resets look up fields by name only on the runtime class itself;
	 * getDeclaredField does not search superclasses, and a missing field throws and is ignored.
	 */
	private void beginServerAttempt(boolean resetMoviePlaybackFlags) {
		playbackAttemptToken++;
		overlayPlaybackReady = false;
		if (resetMoviePlaybackFlags) {
			// Reset playback flags by name when the running class declares them.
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
		}
		showLoadingUi();
	}

	/**
	 * Retries under the same token without calling beginServerAttempt, so the original attempt's
	 * checks still pass for the retried playback.
	 */
	private void retryPlaybackAfterFallback(int token) {
		if (!isCurrentPlaybackAttempt(token)) return;
		startPlayback();
	}

	/**
	 * First checks whether the player is already ready, in case that happened before the listener
	 * was added. The ratio uses the pixel aspect ratio: 1440x1080 with a pixel ratio of 1.333
	 * gives 1920/1080, about 1.778.
	 */
	private void attachOverlayPlayerListener(final int token) {
		if (helper == null || helper.exoPlayer == null) return;
		try {
			VideoSize videoSize = helper.exoPlayer.getVideoSize();
			if (helper.exoPlayer.getPlaybackState() == Player.STATE_READY && videoSize != null
					&& videoSize.width > 0 && videoSize.height > 0) {
				overlayPlaybackReady = true;
				float sourceRatio = ((float) videoSize.width * (videoSize.pixelWidthHeightRatio > 0f ? videoSize.pixelWidthHeightRatio : 1f)) / (float) videoSize.height;
				if (sourceRatio > 0f) videoAspectRatio = sourceRatio;
			}
		} catch (Throwable ignored) {}
		refreshOverlayVisibility();
		helper.exoPlayer.addListener(new Player.Listener() {
			// READY clears the loading UI, applies any pending resume seek and allows the logo.
			// Idle, buffering and ended hide the logo again.
			@Override public void onPlaybackStateChanged(int playbackState) {
				if (!isCurrentPlaybackAttempt(token)) return;
				if (playbackState == Player.STATE_READY) {
					overlayPlaybackReady = true;
					hideLoadingUi();
					maybeApplyWatchResume();
					refreshOverlayVisibility();
				} else if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_ENDED) {
					overlayPlaybackReady = false;
					refreshOverlayVisibility();
				}
			}

			// A size report with a zero dimension is ignored. A valid one updates the ratio and
			// re-places the logo for the new video rectangle.
			@Override public void onVideoSizeChanged(VideoSize videoSize) {
				if (!isCurrentPlaybackAttempt(token)) return;
				if (videoSize.width > 0 && videoSize.height > 0) {
					float sourceRatio = ((float) videoSize.width * (videoSize.pixelWidthHeightRatio > 0f ? videoSize.pixelWidthHeightRatio : 1f)) / (float) videoSize.height;
					if (sourceRatio > 0f) videoAspectRatio = sourceRatio;
					updateOverlayLogoLayout();
				}
			}
		});
	}

	/**
	 * Shows the logo only when the bitmap is loaded and playback is ready. While the top loading
	 * bar is visible it keeps the logo hidden and checks again every 32 ms.
	 */
	public final void refreshOverlayVisibility() {
		if (overlayLogoView == null) return;
		boolean shouldShow = overlayBitmapLoaded && overlayPlaybackReady;
		if (!shouldShow) {
			overlayLogoView.setVisibility(View.GONE);
			return;
		}
		if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
			overlayLogoView.setVisibility(View.GONE);
			playerView.postDelayed(this::refreshOverlayVisibility, 32);
			return;
		}
		attachOverlayToPlayerOverlayIfNeeded();
		updateOverlayLogoLayout();
		overlayLogoView.setVisibility(View.VISIBLE);
		ViewParent parent = overlayLogoView.getParent();
		if (parent instanceof ViewGroup) ((ViewGroup) parent).bringChildToFront(overlayLogoView);
		overlayLogoView.bringToFront();
		overlayLogoView.requestLayout();
	}

	/**
	 * Places the logo inside the area the video actually covers. Example: a 1920x1080 player with
	 * 4:3 video in FIT mode gives videoWidth = round(1080 × 1.333) = 1440 and videoLeft = 240, and
	 * the logo width is 18% of 1440, about 259 px, before clamping.
	 */
	public final void updateOverlayLogoLayout() {
		if (overlayLogoView == null || playerView == null) return;
		ViewGroup.LayoutParams oldParams = overlayLogoView.getLayoutParams();
		if (!(oldParams instanceof FrameLayout.LayoutParams)) return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) oldParams;
		int playerWidth = playerView.getWidth();
		int playerHeight = playerView.getHeight();
		// Before the first layout the player has zero size, so nothing is computed. The
		// layout-change listener calls this again once a size exists.
		if (playerWidth <= 0 || playerHeight <= 0) return;

		int videoLeft = 0;
		int videoTop = 0;
		int videoWidth = playerWidth;
		int videoHeight = playerHeight;
		// Only FIT mode letterboxes or pillarboxes; in every other resize mode the whole player
		// area counts as video.
		if (playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT && videoAspectRatio > 0f) {
			if (videoAspectRatio > (float) playerWidth / (float) playerHeight) {
				videoHeight = Math.round(playerWidth / videoAspectRatio);
				videoTop = Math.max(0, (playerHeight - videoHeight) / 2);
			} else {
				videoWidth = Math.round(playerHeight * videoAspectRatio);
				videoLeft = Math.max(0, (playerWidth - videoWidth) / 2);
			}
		}

		int safeMargin = dp(10);
		int offsetX = safeMargin + overlayOffsetX;
		int offsetY = safeMargin + overlayOffsetY;
		int targetWidth = Math.round(overlayScalePercent / 100f * (videoWidth * 0.18f));
		// The logo width is clamped between 56 dp and 220 dp whatever the scale or video size.
		targetWidth = Math.max(dp(56), Math.min(dp(220), targetWidth));
		params.width = targetWidth;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		String pos = valueOrEmpty(overlayPosition).toLowerCase(Locale.US);
		// Bottom margins reuse videoTop and right margins reuse videoLeft, because FIT-mode bars
		// are equal on both sides. An unknown position falls back to top_right.
		switch (pos) {
			case "top_left":
				params.gravity = Gravity.START | Gravity.TOP;
				params.leftMargin = videoLeft + offsetX;
				params.topMargin = videoTop + offsetY;
				params.rightMargin = 0;
				params.bottomMargin = 0;
				break;
			case "bottom_left":
				params.gravity = Gravity.START | Gravity.BOTTOM;
				params.leftMargin = videoLeft + offsetX;
				params.bottomMargin = videoTop + offsetY;
				params.rightMargin = 0;
				params.topMargin = 0;
				break;
			case "top_center":
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				params.leftMargin = overlayOffsetX;
				params.topMargin = videoTop + offsetY;
				params.rightMargin = 0;
				params.bottomMargin = 0;
				break;
			case "bottom_center":
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				params.leftMargin = overlayOffsetX;
				params.bottomMargin = videoTop + offsetY;
				params.rightMargin = 0;
				params.topMargin = 0;
				break;
			case "bottom_right":
				params.gravity = Gravity.END | Gravity.BOTTOM;
				params.rightMargin = videoLeft + offsetX;
				params.bottomMargin = videoTop + offsetY;
				params.leftMargin = 0;
				params.topMargin = 0;
				break;
			case "top_right":
			default:
				params.gravity = Gravity.END | Gravity.TOP;
				params.rightMargin = videoLeft + offsetX;
				params.topMargin = videoTop + offsetY;
				params.leftMargin = 0;
				params.bottomMargin = 0;
				break;
		}
		overlayLogoView.setLayoutParams(params);
		overlayLogoView.bringToFront();
		overlayLogoView.requestLayout();
	}

	/**
	 * Trims before parsing, so " 12 " gives 12. Null, empty or non-numeric input gives the
	 * fallback.
	 */
	private int parseIntSafe(String value, int fallback) {
		try { return Integer.parseInt(valueOrEmpty(value)); } catch (Exception ignored) { return fallback; }
	}

	/**
	 * Empty or null input, or any parse failure, gives the fallback, so "12.5" gives 0 when the
	 * fallback is 0.
	 */
	private long parseLongSafe(String value, long fallback) {
		try {
			String safe = valueOrEmpty(value);
			return safe.isEmpty() ? fallback : Long.parseLong(safe);
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	public final boolean isWatchTrackingEnabled() {
		return !valueOrEmpty(watchSessionId).isEmpty()
				&& !valueOrEmpty(watchContentId).isEmpty()
				&& !valueOrEmpty(watchSourceKey).isEmpty();
	}

	private SharedPreferences watchPrefs() {
		// One private preference file holds the positions and durations for all tracked content.
		return getSharedPreferences("fx_continue_watching_v2", MODE_PRIVATE);
	}

	/**
	 * For example, source "s" with content "c" gives "s::c", which is stored under
	 * "position::s::c" and "duration::s::c".
	 */
	private String watchResumeKey() {
		return watchSourceKey + "::" + watchContentId;
	}

	/**
	 * Returns 0 when tracking is off or the read fails; otherwise it returns the stored position,
	 * never less than 0.
	 */
	private long loadLocalResumePosition() {
		if (!isWatchTrackingEnabled()) return 0L;
		try {
			return Math.max(0L, watchPrefs().getLong("position::" + watchResumeKey(), 0L));
		} catch (Throwable ignored) {
			return 0L;
		}
	}

	/**
	 * Seeks at most once per pending value and only for 15 s or more. A target within the last 10
	 * s is dropped instead: with a duration of 600000, 595000 ≥ 590000 clears it. When the
	 * duration is unknown, the seek is made.
	 */
	public final void maybeApplyWatchResume() {
		if (!isWatchTrackingEnabled() || resumeApplied || pendingResumePositionMs < 15000L) return;
		try {
			if (helper == null || helper.exoPlayer == null) return;
			long duration = helper.exoPlayer.getDuration();
			long target = pendingResumePositionMs;
			if (duration > 0L && target >= Math.max(0L, duration - 10000L)) {
				resumeApplied = true;
				pendingResumePositionMs = 0L;
				return;
			}
			helper.exoPlayer.seekTo(target);
			resumeApplied = true;
		} catch (Throwable ignored) {
			// Ignore local resume failures.
		}
	}

	/**
	 * Counts playback as completed at 92% or with 60 s or less remaining; for example, 3312000 of
	 * 3600000 ms is 92%. Below 15 s and not completed, nothing is saved or sent. Otherwise it
	 * saves locally, then broadcasts only when a return package is set.
	 */
	public final void reportPlaybackProgress(boolean completed) {
		if (!isWatchTrackingEnabled()) return;
		try {
			if (helper == null || helper.exoPlayer == null) return;
			long position = Math.max(0L, helper.exoPlayer.getCurrentPosition());
			long duration = helper.exoPlayer.getDuration();
			// An unknown or negative duration becomes 0, which turns off the percentage test and
			// is sent as 0.
			if (duration < 0L || duration == androidx.media3.common.C.TIME_UNSET) duration = 0L;
			boolean reportCompleted = completed;
			if (!reportCompleted && duration > 0L) {
				long remaining = Math.max(0L, duration - position);
				reportCompleted = position >= (long) (duration * 0.92) || remaining <= 60000L;
			}
			if (position < 15000L && !reportCompleted) return;
			persistLocalResume(position, duration, reportCompleted);
			if (watchReturnPackage.isEmpty()) {
				return;
			}
			Intent progress = new Intent("com.fx.player.media.PLAYBACK_PROGRESS");
			// Setting the package limits delivery to receivers in that one package.
			progress.setPackage(watchReturnPackage);
			progress.putExtra("watch_session_id", watchSessionId);
			progress.putExtra("watch_content_id", watchContentId);
			progress.putExtra("watch_source_key", watchSourceKey);
			progress.putExtra("position_ms", position);
			progress.putExtra("duration_ms", duration);
			progress.putExtra("completed", reportCompleted);
			sendBroadcast(progress);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Completion removes both stored values. A position of 15 s or more is stored, together with
	 * the duration when it is known. apply() writes asynchronously.
	 */
	private void persistLocalResume(long position, long duration, boolean completed) {
		if (!isWatchTrackingEnabled()) return;
		try {
			SharedPreferences.Editor editor = watchPrefs().edit();
			String resumeKey = watchResumeKey();
			if (completed) {
				editor.remove("position::" + resumeKey);
				editor.remove("duration::" + resumeKey);
			} else if (position >= 15000L) {
				editor.putLong("position::" + resumeKey, Math.max(0L, position));
				if (duration > 0L) editor.putLong("duration::" + resumeKey, duration);
			}
			editor.apply();
		} catch (Throwable ignored) {
			// Ignore local continue-watching cache failure.
		}
	}

	/**
	 * Removing any pending callback first keeps only one loop running, even though onResume and
	 * the runnable itself both call this.
	 */
	public final void startWatchProgressReporter() {
		if (!isWatchTrackingEnabled()) return;
		watchProgressHandler.removeCallbacks(watchProgressRunnable);
		watchProgressHandler.postDelayed(watchProgressRunnable, 7000L);
	}

	public final void stopWatchProgressReporter() {
		watchProgressHandler.removeCallbacks(watchProgressRunnable);
	}

	/**
	 * Case-insensitive substring match on YouTube and googlevideo host names anywhere in the URL.
	 */
	private boolean isYoutubeGoogleVideoUrl(String value) {
		String lower = valueOrEmpty(value).toLowerCase(Locale.US);
		return lower.contains("youtube.com")
				|| lower.contains("youtu.be")
				|| lower.contains("googlevideo.com")
				|| lower.contains("manifest.googlevideo.com");
	}

	private boolean tryWorldCinemaHeaderFallback(Throwable error, int token) {
		if (worldCinemaHeaderFallbackTried) return false;
		String lowerMode = valueOrEmpty(serverMode).toLowerCase(Locale.US);
		if (!lowerMode.startsWith("world_cinema:")) return false;
		String errorText = UrlPatterns.logError(error).toLowerCase(Locale.US);
		if (!errorText.contains("403") && !errorText.contains("invalidresponsecode")) return false;
		try {
			URI uri = new URI(valueOrEmpty(referer));
			if (uri.getScheme() == null || uri.getHost() == null) return false;
			String fallbackOrigin = uri.getScheme() + "://" + uri.getHost();
			if (uri.getPort() > 0) fallbackOrigin += ":" + uri.getPort();
			String fallbackReferer = fallbackOrigin + "/";
			if (fallbackReferer.equals(valueOrEmpty(referer)) && fallbackOrigin.equals(valueOrEmpty(origin))) return false;
			worldCinemaHeaderFallbackTried = true;
			referer = fallbackReferer;
			origin = fallbackOrigin;
			helper.setReferer(referer);
			helper.setOrigin(origin);
			showLoadingUi();
			playerView.postDelayed(() -> retryPlaybackAfterFallback(token), 180);
			return true;
		} catch (Throwable fallbackError) {
			UrlPatterns.logError(fallbackError);
			return false;
		}
	}

	/**
	 * Bridge input is anything starting with the scheme prefix, a loopback stream URL, or input
	 * from which LocalMediaProxy can extract a source URL.
	 */
	private boolean looksLikeBridgeInput(String value) {
		if (value == null) return false;
		return value.startsWith(schemePrefix())
				|| looksLikeLoopback(value)
				|| LocalMediaProxy.extractSourceUrl(value) != null;
	}

	/**
	 * The prefix is built from a char array. It marks bridge input and is prepended to extracted
	 * source URLs before they go to LocalMediaProxy.
	 */
	private static String schemePrefix() {
		return new String(new char[] { 't', 'u', 'r', 'b', 'o', ':', '/', '/' });
	}

	/**
	 * Returns the URI host, or "unknown" for null input, a blank host or any parse failure.
	 */
	public static String safeHost(String value) {
		try {
			String host = Uri.parse(value == null ? "" : value).getHost();
			if (host != null && !host.trim().isEmpty()) return host;
		} catch (Throwable ignored) {}
		return "unknown";
	}

	private boolean looksLikeLoopback(String value) {
		if (value == null) return false;
		String lower = value.toLowerCase(Locale.US);
		return (lower.contains("127.0.0.1") || lower.contains("localhost"))
				&& (lower.contains("/live/") || lower.contains("me_url=") || lower.contains("channel-url="));
	}

	private boolean isUrlSecure(String url) {
		if (url == null || url.trim().isEmpty()) return false;
		try {
			String trimmed = url.trim();
			if (looksLikeBridgeInput(trimmed)) return true;
			Uri uri = Uri.parse(trimmed);
			String scheme = uri.getScheme();
			if (scheme == null) return false;
			return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Pins the controller, swaps the center controls for the center spinner, and hides the top bar
	 * and the full overlay. Because the top bar stays hidden, refreshOverlayVisibility does not
	 * wait on it here.
	 */
	private void showLoadingUi() {
		ensureLoadingControllerViews();
		if (playerView != null) {
			playerView.setVisibility(View.VISIBLE);
			try {
				// Keep the controller visible while loading.
				playerView.setControllerShowTimeoutMs(0);
				playerView.showController();
			} catch (Throwable ignored) {}
		}
		ensureLoadingControllerViews();
		if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
		if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);
		// Hide the normal center controls while the center spinner is shown.
		if (centerControlsView != null) centerControlsView.setVisibility(View.GONE);
		if (centerLoadingHolder != null) {
			centerLoadingHolder.setVisibility(View.VISIBLE);
			centerLoadingHolder.bringToFront();
		}
		if (centerLoadingProgressBar != null) centerLoadingProgressBar.setVisibility(View.VISIBLE);
		keepServerSwitcherOnTop();
	}

	/**
	 * Looks a view up again only when an earlier lookup returned null.
	 */
	private void ensureLoadingControllerViews() {
		if (centerLoadingProgressBar == null) centerLoadingProgressBar = findViewById(R.id.m3_center_loading_progress);
		if (centerLoadingHolder == null) centerLoadingHolder = findViewById(R.id.m3_center_loading_holder);
		if (centerControlsView == null) centerControlsView = findViewById(R.id.exo_center_controls);
	}

	/**
	 * Reverses showLoadingUi: the spinner is hidden, the center controls return, and the
	 * controller auto-hides again after 3.5 s.
	 */
	public final void hideLoadingUi() {
		ensureLoadingControllerViews();
		if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);
		if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
		if (centerLoadingProgressBar != null) centerLoadingProgressBar.setVisibility(View.GONE);
		if (centerLoadingHolder != null) centerLoadingHolder.setVisibility(View.GONE);
		if (centerControlsView != null) centerControlsView.setVisibility(View.VISIBLE);
		if (playerView != null) {
			try {
				// Restore the normal auto-hide controller behavior.
				playerView.setControllerShowTimeoutMs(3500);
				playerView.showController();
			} catch (Throwable ignored) {}
		}
		ensureLoadingControllerViews();
		keepServerSwitcherOnTop();
	}

	/**
	 * On API 30 and higher it hides the status and navigation bars through WindowInsetsController;
	 * older versions use the deprecated system UI flags.
	 */
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				InsetsHelper.configureSystemBars(insetsController);
			}
			return;
		}
		// Immersive sticky fullscreen flags.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Maps null to "" and trims, so "  " becomes "". Most emptiness checks in this class rely on
	 * that trimming.
	 */
	private String valueOrEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	private int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Converts dp to pixels and truncates; 10 dp at density 2.625 is 26.25, which becomes 26.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Progress is reported before super.finish and helper.finish, while the player still holds the
	 * current position.
	 */
	@Override
	public void finish() {
		reportPlaybackProgress(false);
		stopWatchProgressReporter();
		super.finish();
		try {
			if (helper != null) helper.finish();
		} catch (Exception ignored) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		hideSystemUi();
		// Restarts the 7-second progress loop that onPause stopped.
		startWatchProgressReporter();
		refreshOverlayVisibility();
		keepServerSwitcherOnTop();
		try {
			if (helper != null) helper.onResume();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			if (helper != null) helper.onStart();
			// Both calls share one try block, so an exception from helper.onStart skips starting
			// the watchdog.
			if (securityWatchdog != null) securityWatchdog.startMonitoring();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		// Reported before super.onStop and helper.onStop, so the position is read from the player
		// before it is stopped.
		reportPlaybackProgress(false);
		stopWatchProgressReporter();
		super.onStop();
		try {
			if (helper != null) helper.onStop();
			if (securityWatchdog != null) securityWatchdog.stopMonitoring();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

		@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		try {
			// Pressing Home or otherwise leaving the app asks the helper to enter
			// picture-in-picture.
			if (helper != null) helper.enterPictureInPictureMode();
		} catch (Exception ignored) {}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, android.content.res.Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		try {
			if (helper != null) helper.onPictureInPictureModeChanged(isInPictureInPictureMode);
		} catch (Exception ignored) {}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining window focus hides the system bars again and restores the logo and the server
		// row.
		if (hasFocus) {
			hideSystemUi();
			refreshOverlayVisibility();
			keepServerSwitcherOnTop();
		}
	}

	/**
	 * While the controller has focus, confirm keys press the focused view on key-down and click it
	 * on key-up when it is clickable or has a click listener; otherwise the event goes to normal
	 * dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Confirm keys on a focused controller view press it on key-down and click it on key-up.
		if (helper != null && event != null) {
			View currentFocus = getCurrentFocus();
			int dispatchKeyCode = event.getKeyCode();
			boolean confirmKey = dispatchKeyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| dispatchKeyCode == KeyEvent.KEYCODE_ENTER
					|| dispatchKeyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
					|| dispatchKeyCode == KeyEvent.KEYCODE_SPACE
					|| dispatchKeyCode == KeyEvent.KEYCODE_BUTTON_A
					|| dispatchKeyCode == KeyEvent.KEYCODE_BUTTON_SELECT;
			if (confirmKey && currentFocus != null && helper.isControllerFocusActive()) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					currentFocus.setPressed(true);
					currentFocus.refreshDrawableState();
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_UP) {
					currentFocus.setPressed(false);
					currentFocus.refreshDrawableState();
					if (currentFocus.isClickable() || currentFocus.hasOnClickListeners()) {
						currentFocus.performClick();
						return true;
					}
				}
			}
			return super.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing up from anywhere outside the row moves focus to the selected server button,
		// provided the row is showing and has buttons.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP && serverSwitcher != null && serverSwitcher.getVisibility() == View.VISIBLE && serverSwitcher.getChildCount() > 0 && !isServerSwitcherFocused()) {
			focusSelectedServerButton();
			return true;
		}
		// Without a player, all keys get default handling.
		if (helper == null || helper.exoPlayer == null) return super.onKeyDown(keyCode, event);

		boolean navigation = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
		boolean confirm = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
				|| keyCode == KeyEvent.KEYCODE_SPACE
				|| keyCode == KeyEvent.KEYCODE_BUTTON_A
				|| keyCode == KeyEvent.KEYCODE_BUTTON_SELECT;

		// Keys go to the focused view when focus is outside the controller.
		if ((navigation || confirm) && getCurrentFocus() != null && !helper.isControllerFocusActive()) {
			return super.onKeyDown(keyCode, event);
		}
		// Navigation first reveals the controller and focuses its default control; navigation
		// while it is visible but unfocused only restores focus.
		if (navigation && !helper.isControllerFullyVisible()) {
			helper.setControllerVisibility(true);
			helper.requestDefaultControllerFocus();
			return true;
		}
		if (navigation && helper.isControllerFullyVisible() && !helper.isControllerFocusActive()) {
			helper.requestDefaultControllerFocus();
			return true;
		}
		// Confirm is passed on while the controller is visible and focused. If the controller is
		// hidden, it is revealed; otherwise confirm toggles play and pause.
		if (confirm) {
			if (helper.isControllerFullyVisible() && helper.isControllerFocusActive()) {
				return super.onKeyDown(keyCode, event);
			}
			if (!helper.isControllerFullyVisible()) {
				helper.setControllerVisibility(true);
				helper.requestDefaultControllerFocus();
				return true;
			}
			if (helper.exoPlayer.isPlaying()) helper.exoPlayer.pause();
			else helper.exoPlayer.play();
			return true;
		}

		// Media keys act directly on the player. Fast-forward and rewind also reveal the
		// controller, and play/pause toggles based on isPlaying.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (helper.exoPlayer.isPlaying()) helper.exoPlayer.pause();
				else helper.exoPlayer.play();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (helper.isControllerFullyVisible() && helper.isControllerFocusActive()) return super.onKeyDown(keyCode, event);
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) helper.exoPlayer.seekForward();
				else helper.exoPlayer.seekBack();
				helper.setControllerVisibility(true);
				return true;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				helper.exoPlayer.seekForward();
				helper.setControllerVisibility(true);
				return true;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				helper.exoPlayer.seekBack();
				helper.setControllerVisibility(true);
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				helper.exoPlayer.play();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				helper.exoPlayer.pause();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// Saved before pausing, and the progress loop stops while the activity is in the
		// background.
		reportPlaybackProgress(false);
		stopWatchProgressReporter();
		super.onPause();
		try {
			if (helper != null) helper.onPause();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-places the logo immediately; the layout-change listener repeats this once the player
		// has its new size.
		updateOverlayLogoLayout();
		refreshOverlayVisibility();
	}

	@Override
	public void onDestroy() {
		// Reports once more before the helper and watchdog are shut down.
		reportPlaybackProgress(false);
		stopWatchProgressReporter();
		super.onDestroy();
		try {
			if (helper != null) helper.onDestroy();
			if (securityWatchdog != null) securityWatchdog.stopMonitoring();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	private void attachServerSwitcherToPlayerOverlayIfNeeded() {
	}

	@Deprecated
	@SuppressLint("SuspiciousIndentation")
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView listView) {
		ArrayList<Double> result = new ArrayList<Double>();
		SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) result.add(Double.valueOf(checkedItemPositions.keyAt(i)));
		}
		return result;
	}

	@Deprecated
	public int getLocationX(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[0];
	}

	@Deprecated
	public int getLocationY(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[1];
	}

	@Deprecated
	public int getRandom(int min, int max) {
		return new Random().nextInt((max - min) + 1) + min;
	}

	@Deprecated
	public float getDip(int dp) {
		return android.util.TypedValue.applyDimension(
				android.util.TypedValue.COMPLEX_UNIT_DIP,
				dp,
				getResources().getDisplayMetrics());
	}

	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	@Deprecated
	public void showMessage(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
}
