/*
 * Hosts the Flutter UI and answers one MethodChannel by method name. It reads the launch intent
 * into a routing map, starts one of several native player activities with extras copied from a
 * Dart map, lists local videos on a background thread, reports VPN state and answers log calls.
 * Arguments go through the getSafe helpers, so missing or mistyped values become "", false or an
 * empty map instead of exceptions. An exception thrown while handling a call becomes a JAVA_ERROR
 * reply. A native library is loaded once per process in the static initializer, and the activity
 * publishes itself in a static field while alive.
 */
package com.fx.player.media;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import app.bridge.AppConfig;
import app.bridge.AppContextHolder;
import app.bridge.DispatchTask;
import app.bridge.LocalVideo;
import app.bridge.MultiDispatcher;
import app.bridge.ResultErrorRunnable;
import app.bridge.ResultSuccessRunnable;
import app.bridge.UrlPatterns;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * The Dart side must open a MethodChannel with exactly this name or none of its calls arrive
     * here.
     */
    private static final String CHANNEL = "com.fx.player/channel";
    private static final String TAG = "FXPlayer";
    public static MainActivity instance;
    /**
     * Volatile so any thread that reads it through isSecurityGuardLoaded sees the value the static
     * initializer wrote.
     */
    private static volatile boolean sSecurityGuardLoaded = false;

    static {
        try {
            System.loadLibrary("security_guard");
            sSecurityGuardLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            sSecurityGuardLoaded = false;
        }
    }

    /**
     * Replaces the current intent with a plain launcher intent, so a later checkInitialIntent
     * reaches the MAIN/LAUNCHER branch and returns null instead of routing the same external
     * intent again.
     */
    private void consumeCurrentIntent() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        setIntent(intent);
    }

    /**
     * Runs off the main thread. It turns each LocalVideo into a map with path, title, duration,
     * size and date, then posts the reply to the UI thread, because a Flutter MethodChannel.Result
     * has to be answered on the main thread. Any exception while loading is sent back as an error.
     */
    public static void runFetchLocalVideos(MainActivity mainActivity, MethodChannel.Result result) {
        try {
            ArrayList videos = AppConfig.loadLocalVideos(mainActivity);
            ArrayList videoMaps = new ArrayList();
            Iterator it = videos.iterator();
            while (it.hasNext()) {
                LocalVideo video = (LocalVideo) it.next();
                HashMap videoMap = new HashMap();
                videoMap.put("path", video.path);
                videoMap.put("title", video.title);
                videoMap.put("duration", video.duration);
                videoMap.put("size", video.size);
                videoMap.put("date", video.date);
                videoMaps.add(videoMap);
            }
            mainActivity.runOnUiThread(new ResultSuccessRunnable(result, videoMaps, 0));
        } catch (Exception e) {
            mainActivity.runOnUiThread(new ResultErrorRunnable(result, e, 0));
        }
    }

    /**
     * Static entry point that forwards a channel call to handleMethodCall.
     */
    public static void dispatchMethodCall(MainActivity mainActivity, MethodCall methodCall, MethodChannel.Result result) {
        mainActivity.handleMethodCall(methodCall, result);
    }

    public static void deliverLocalVideos(MethodChannel.Result result, ArrayList videos) {
        result.success(videos);
    }

    private void fetchLocalVideos(MethodChannel.Result result) {
        // The video scan runs on a new thread so the UI thread is not blocked; the reply is posted
        // back later.
        new Thread(new DispatchTask(this, 9, result)).start();
    }

    public static void deliverLocalVideosError(MethodChannel.Result result, Exception error) {
        // Answers with error code "ERROR" and the exception's message, which can be null.
        result.error("ERROR", error.getMessage(), null);
    }

    /**
     * Booleans pass through and Strings go through Boolean.parseBoolean, which ignores case:
     * "TRUE" gives true, but "1", Integer 1, null or a missing key all give false.
     */
    private boolean getSafeBoolean(Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key)) {
            Object value = map.get(key);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
            if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
            return false;
        }
        return false;
    }

    /**
     * Missing keys and null values give "", and any other value is turned into text, so Integer 5
     * becomes "5".
     */
    private String getSafeString(Map<String, Object> map, String key) {
        return (map == null || !map.containsKey(key) || map.get(key) == null) ? "" : String.valueOf(map.get(key));
    }

    /**
     * Copies a nested map into String to String form. A value that isn't a Map yields an empty
     * map, and entries with a null key or value are dropped; {"a": 1, "b": null} gives {"a": "1"}.
     */
    private HashMap<String, String> getSafeStringMap(Map<String, Object> map, String str) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (map != null && map.containsKey(str) && map.get(str) != null) {
            Object obj = map.get(str);
            if (obj instanceof Map) {
                for (Object item : ((Map) obj).entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    if (key != null && value != null) {
                        hashMap.put(String.valueOf(key), String.valueOf(value));
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * Tells Dart how the app was opened. It replies null for a missing intent, a plain launcher
     * start, or an intent it cannot route. Otherwise it replies with a map holding routeTo, url
     * and the string extras, and consumes the intent.
     */
    private void handleInitialIntent(MethodChannel.Result result) {
        Intent intent = getIntent();
        if (intent == null) {
            result.success(null);
            return;
        }
        intent.getAction();
        String action = intent.getAction();
        String className = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        if ("android.intent.action.MAIN".equals(action) && intent.hasCategory("android.intent.category.LAUNCHER")) {
            result.success(null);
            return;
        }
        // Only intents that carry data, carry non-empty extras, or name a component whose class
        // contains the app's package go on to routing.
        if (intent.getData() != null || ((intent.getExtras() != null && !intent.getExtras().isEmpty()) || className.contains("com.fx.player.media"))) {
            HashMap hashMap = new HashMap();
            // The class name suffixes are tested in order, so the first match wins;
            // "com.fx.player.media.PlayerActivity" ends with "PlayerActivity" and routes to
            // player_activity_manager.
            if (className.endsWith("rl")) {
                hashMap.put("routeTo", "rl_manager");
            } else if (className.endsWith("u0")) {
                hashMap.put("routeTo", "u0_manager");
            } else if (className.endsWith("a0")) {
                hashMap.put("routeTo", "a0_manager");
            } else if (className.endsWith("w0")) {
                hashMap.put("routeTo", "w0_manager");
            } else if (className.endsWith("PlayerActivity")) {
                hashMap.put("routeTo", "player_activity_manager");
            } else {
                // An unknown component still routes to the player if it carries a URI, a url extra
                // or a source id; otherwise the reply is null and the intent is kept.
                if (intent.getData() != null || intent.hasExtra("url") || intent.hasExtra("source_cat_id") || intent.hasExtra("source_channel_id")) {
                    hashMap.put("routeTo", "player_activity_manager");
                } else {
                    result.success(null);
                    return;
                }
            }
            // The data URI takes precedence over a url extra; with neither, url is "" rather than
            // absent.
            if (intent.getData() != null) {
                hashMap.put("url", intent.getData().toString());
            } else if (intent.hasExtra("url")) {
                hashMap.put("url", intent.getStringExtra("url"));
            } else {
                hashMap.put("url", "");
            }
            // getStringExtra returns null for an absent extra, so these keys are always present in
            // the map but may hold null.
            hashMap.put("title", intent.getStringExtra("title"));
            hashMap.put("useragent", intent.getStringExtra("useragent"));
            hashMap.put("referer", intent.getStringExtra("referer"));
            hashMap.put("cookie", intent.getStringExtra("cookie"));
            hashMap.put("origin", intent.getStringExtra("origin"));
            hashMap.put("key", intent.getStringExtra("key"));
            hashMap.put("scheme", intent.getStringExtra("scheme"));
            hashMap.put("server_type", intent.getStringExtra("server_type"));
            hashMap.put("base_url", intent.getStringExtra("base_url"));
            hashMap.put("path", intent.getStringExtra("path"));
            hashMap.put("source_cat_id", intent.getStringExtra("source_cat_id"));
            hashMap.put("source_channel_id", intent.getStringExtra("source_channel_id"));
            hashMap.put("overlay_logo", intent.getStringExtra("overlay_logo"));
            hashMap.put("overlay_position", intent.getStringExtra("overlay_position"));
            hashMap.put("overlay_offset_x", intent.getStringExtra("overlay_offset_x"));
            hashMap.put("overlay_offset_y", intent.getStringExtra("overlay_offset_y"));
            hashMap.put("overlay_scale_percent", intent.getStringExtra("overlay_scale_percent"));
            hashMap.put("force_ip_family", intent.getStringExtra("force_ip_family"));
            Objects.toString(hashMap.get("routeTo"));
            Objects.toString(hashMap.get("server_type"));
            // Consumed before replying, so a second checkInitialIntent in the same activity
            // returns null.
            consumeCurrentIntent();
            result.success(hashMap);
            return;
        }
        result.success(null);
    }

    /**
     * Chooses the activity from targetPlayer and copies the needed values into extras. The reply
     * is true once startActivity returns, false for an unknown targetPlayer, and an INVALID_ARGS
     * error for non-Map arguments. If startActivity throws, handleMethodCall's catch turns it into
     * JAVA_ERROR.
     */
    private void handleLaunchPlayer(Object arguments, MethodChannel.Result result) {
        if (!(arguments instanceof Map)) {
            result.error("INVALID_ARGS", "Arguments must be a Map", null);
            return;
        }
        Map map = (Map) arguments;
        // All values are read up front with defaults of "" or false, so each branch can put its
        // extras without null checks.
        String targetPlayer = getSafeString(map, "targetPlayer");
        boolean isInternal = getSafeBoolean(map, "isInternal");
        boolean isLocal = getSafeBoolean(map, "isLocal");
        String url = getSafeString(map, "url");
        String title = getSafeString(map, "title");
        String userAgent = getSafeString(map, "useragent");
        String referer = getSafeString(map, "referer");
        String cookie = getSafeString(map, "cookie");
        String origin = getSafeString(map, "origin");
        String key = getSafeString(map, "key");
        String scheme = getSafeString(map, "scheme");
        String serverType = getSafeString(map, "server_type");
        boolean forceHls = getSafeBoolean(map, "force_hls");
        boolean forceTsExtractor = getSafeBoolean(map, "force_ts_extractor");
        String sourceCatId = getSafeString(map, "source_cat_id");
        String sourceChannelId = getSafeString(map, "source_channel_id");
        String overlayLogo = getSafeString(map, "overlay_logo");
        String overlayPosition = getSafeString(map, "overlay_position");
        String overlayOffsetX = getSafeString(map, "overlay_offset_x");
        String overlayOffsetY = getSafeString(map, "overlay_offset_y");
        String overlayScalePercent = getSafeString(map, "overlay_scale_percent");
        String forceIpFamily = getSafeString(map, "force_ip_family");
        String script = getSafeString(map, "script");
        String serversJson = getSafeString(map, "servers_json");
        String serverMode = getSafeString(map, "server_mode");
        HashMap<String, String> headers = getSafeStringMap(map, "headers");
        script.length();
        Intent intent = null;
        if ("p0".equals(targetPlayer)) {
            intent = new Intent(this, PlayerActivity.class);
            // This player uses its own extra names, such as mediaFileUrlOrPath and refererValue,
            // instead of the keys Dart sends.
            intent.putExtra("mediaFileUrlOrPath", url);
            intent.putExtra("mediaFileName", title);
            intent.putExtra("userAgent", userAgent);
            intent.putExtra("refererValue", referer);
            intent.putExtra("cookie", cookie);
            intent.putExtra("originValue", origin);
            intent.putExtra("drmLicenceUrl", key);
            intent.putExtra("isLocalFile", isLocal);
            // The scheme is mapped to an int, ignoring case: "playready" gives 1, "ClearKey" gives
            // 2, and "" or any other value gives 0.
            intent.putExtra("selectedDrmScheme", "playready".equalsIgnoreCase(scheme) ? 1 : "clearkey".equalsIgnoreCase(scheme) ? 2 : 0);
        } else if ("player1".equals(targetPlayer)) {
            intent = new Intent(this, Media3PlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("useragent", userAgent);
            intent.putExtra("referer", referer);
            intent.putExtra("cookie", cookie);
            intent.putExtra("origin", origin);
            intent.putExtra("key", key);
            intent.putExtra("scheme", scheme);
            intent.putExtra("server_type", serverType);
            intent.putExtra("force_hls", forceHls);
            intent.putExtra("force_ts_extractor", forceTsExtractor);
            intent.putExtra("headers", headers);
            intent.putExtra("script", script);
            intent.putExtra("servers_json", serversJson);
            intent.putExtra("server_mode", serverMode);
            // "type" is read only here, because no other target takes it.
            intent.putExtra("type", getSafeString(map, "type"));
            intent.putExtra("source_cat_id", sourceCatId);
            intent.putExtra("source_channel_id", sourceChannelId);
            intent.putExtra("overlay_logo", overlayLogo);
            intent.putExtra("overlay_position", overlayPosition);
            intent.putExtra("overlay_offset_x", overlayOffsetX);
            intent.putExtra("overlay_offset_y", overlayOffsetY);
            intent.putExtra("overlay_scale_percent", overlayScalePercent);
            intent.putExtra("force_ip_family", forceIpFamily);
        } else if ("youtube".equals(targetPlayer)) {
            intent = new Intent(this, YoutubeActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("useragent", userAgent);
            intent.putExtra("referer", referer);
            intent.putExtra("cookie", cookie);
            intent.putExtra("origin", origin);
        } else if ("okru".equals(targetPlayer)) {
            intent = new Intent(this, OkRuActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("useragent", userAgent);
            intent.putExtra("referer", referer);
            intent.putExtra("cookie", cookie);
            intent.putExtra("origin", origin);
        } else if ("iframe".equals(targetPlayer)) {
            intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("useragent", userAgent);
            intent.putExtra("referer", referer);
            intent.putExtra("cookie", cookie);
            intent.putExtra("origin", origin);
        }
        if (intent != null) {
            // When isInternal is false the activity is started in a new task.
            if (!isInternal) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Animation is suppressed for every target.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            Objects.toString(intent.getComponent());
            result.success(Boolean.TRUE);
            return;
        }
        result.success(Boolean.FALSE);
    }

    /**
     * Answers true for Map arguments and false otherwise; missing tag or message keys cannot
     * throw, because getSafeString returns "".
     */
    private void handleWriteLog(Object arguments, MethodChannel.Result result) {
        if (arguments instanceof Map) {
            Map map = (Map) arguments;
            String tag = getSafeString(map, "tag");
            getSafeString(map, "message");
            tag.isEmpty();
            result.success(Boolean.TRUE);
            return;
        }
        result.success(Boolean.FALSE);
    }

    /**
     * Reports whether the static initializer managed to load the native library.
     */
    public static boolean isSecurityGuardLoaded() {
        return sSecurityGuardLoaded;
    }

    /**
     * True only when the active network has transport 4, which is
     * NetworkCapabilities.TRANSPORT_VPN. A missing connectivity service, no active network, no
     * capabilities or any exception all give false.
     */
    private boolean isVpnActive() {
        NetworkCapabilities networkCapabilities;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
            if (connectivityManager == null) {
                return false;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null && (networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)) != null) {
                return networkCapabilities.hasTransport(4);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Routes a channel call by its method name; unknown names get notImplemented so Dart raises
     * MissingPluginException. Each handler replies exactly once, and exceptions thrown here become
     * a JAVA_ERROR reply carrying the exception's message.
     */
    private void handleMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        try {
            switch (methodCall.method) {
                case "checkInitialIntent":
                    handleInitialIntent(result);
                    return;
                case "launchNativePlayer":
                    handleLaunchPlayer(methodCall.arguments, result);
                    return;
                case "getLocalVideos":
                    fetchLocalVideos(result);
                    return;
                case "checkVpnNative":
                    // The boolean is autoboxed and reaches Dart as a bool.
                    result.success(isVpnActive());
                    return;
                case "writeLog":
                    handleWriteLog(methodCall.arguments, result);
                    return;
                case "getLogPath": {
                    synchronized (UrlPatterns.class) {
                    }
                    // Always answers with an empty string.
                    result.success("");
                    return;
                }
                default:
                    result.notImplemented();
                    return;
            }
        } catch (Exception e) {
            result.error("JAVA_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Reads the ads application id from the manifest metadata; any failure, such as
     * PackageManager.NameNotFoundException, is swallowed so onCreate carries on.
     */
    private void verifyAppId() {
        try {
            // Without GET_META_DATA, metaData would be null.
            Bundle bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            String appId = bundle != null ? bundle.getString("com.google.android.gms.ads.APPLICATION_ID") : null;
            if (appId != null) {
                appId.equals("YOUR_ADMOB_APP_ID");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Registers the handler on the engine's messenger; it has to be in place before Dart
        // invokes any method on CHANNEL.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(new MultiDispatcher(this, 10));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Static reference to the most recently created activity, cleared when it is destroyed.
        // AppContextHolder gets the application context, which outlives this activity.
        instance = this;
        AppContextHolder.context = getApplicationContext();
        Intent intent = getIntent();
        if (intent != null) {
            intent.getAction();
        }
        synchronized (UrlPatterns.class) {
        }
        verifyAppId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, because a newer MainActivity may already have
        // replaced the reference.
        if (instance == this) instance = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity, and checkInitialIntent would never see this new one.
        setIntent(intent);
        if (intent != null) {
            intent.getAction();
        }
    }

    public native void n1();

    public native boolean n2();

    public native boolean n3();
}
