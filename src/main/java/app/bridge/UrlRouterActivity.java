/*
 * Reads a link from the launching intent, works out a playable media address and hands it to a
 * player activity, or to a web activity when it cannot. onCreate runs readIntentUrl, which fills
 * targetUrl, videoId, origin and the default cookies, and then routeUrl, which either opens the
 * player at once or starts a PageLoadTask on its own thread for links that match certain
 * substrings. The static helpers clean page text and pull candidate media links out of HTML, JSON
 * and query parameters. fetchResponse sends HTTP requests that both read from and refill the
 * shared responseCookies map. openPlayer, fallbackToWeb and the error path of onCreate each check
 * and set launched, so the first of them to run is the one that starts the next activity.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fx.player.media.Media3pAct;
import com.fx.player.media.SecurityWatchdog;
import com.fx.player.media.WebActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UrlRouterActivity extends Activity {

    /**
     * Referer that readIntentUrl restores on every launch; it is also the starting value of the
     * referer field.
     */
    public static final String defaultReferer = EditTextUtils.decode("");

    /**
     * Cookie store from name to value, shared by every request this activity makes.
     * initDefaultCookies seeds it, and fetchResponse adds the pairs found in response headers that
     * carry a fixed header name. A later cookie with the same name replaces the earlier one.
     */
    public final HashMap responseCookies = new HashMap();

    public String targetUrl = EditTextUtils.decode("");
    public String origin = EditTextUtils.decode("");
    public String videoId = EditTextUtils.decode("");
    public String referer = defaultReferer;
    /**
     * Volatile because routeUrl can hand work to a separate thread, so a change made on one thread
     * is seen by the others.
     */
    public volatile boolean launched = false;
    /**
     * Stays null if its constructor throws; onStart and onStop check for null before they use it.
     */
    public SecurityWatchdog watchdog;

    // ── 字符串清洗工具 ──────────────────────────────────────────────────────

    public static String trimOrEmpty(String value) {
        // Null becomes a fixed text; any other value is trimmed at both ends.
        return value == null ? EditTextUtils.decode("") : value.trim();
    }

    /**
     * Normalizes the text, puts a fixed prefix in front when the text starts with a given marker,
     * then trims trailing marks.
     */
    public static String cleanLink(String text) {

        String value = normalizeText(trimOrEmpty(text)).trim();

        if (value.startsWith(EditTextUtils.decode(""))) {
            value = EditTextUtils.decode("") + value;
        }

        // Each pass removes exactly one character, whatever the length of the suffix that matched,
        // and trims again. A run of trailing marks is therefore peeled off one at a time until
        // none of the five suffixes matches.
        while (value.endsWith(EditTextUtils.decode("")) ||
                value.endsWith(EditTextUtils.decode("")) ||
                value.endsWith(EditTextUtils.decode("")) ||
                value.endsWith(EditTextUtils.decode("")) ||
                value.endsWith(EditTextUtils.decode("")))
            value = value.substring(0, value.length() - 1).trim();

        return value;
    }

    /**
     * Null gives a fixed text; every other value goes through the same chain of literal
     * replacements.
     */
    public static String normalizeText(String value) {
        if (value == null) {
            return EditTextUtils.decode("");
        }

        // The whole chain runs five times, so a sequence that only appears after an earlier
        // replacement is still caught on a later pass. Nesting deeper than five levels stays
        // partly unconverted.
        for (int i = 0; i < 5; i++) {
            value = value
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""))
                    .replace(EditTextUtils.decode("") + EditTextUtils.decode(""), EditTextUtils.decode(""));
        }

        return value;
    }

    /**
     * Applies four literal replacements to the trimmed input, once each and in order.
     * buildRequestUrl runs every variable piece through this before it joins the pieces.
     */
    public static String sanitizeUrl(String url) {
        return trimOrEmpty(url)
                .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                .replace(EditTextUtils.decode(""), EditTextUtils.decode(""))
                .replace(EditTextUtils.decode(""), EditTextUtils.decode(""));
    }

    // ── URL 提取 ─────────────────────────────────────────────────────────

    public static String extractByKey(String html, String key) {
        // Builds two patterns around the key, tries the first and then the second, and returns
        // group 1 of the first match, normalized and trimmed. It returns a fixed text when neither
        // pattern matches.
        html = normalizeText(trimOrEmpty(html));
        String[] patterns = new String[]{
                EditTextUtils.decode("") + Pattern.quote(key) + EditTextUtils.decode(""),
                Pattern.quote(key) + EditTextUtils.decode("")
        };
        for (String pattern : patterns) {
            // Pattern.quote turns regex metacharacters in the key into literal text. DOTALL lets a
            // match run across line breaks, and the case flag ignores letter case.
            Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
            if (matcher.find()) return normalizeText(trimOrEmpty(matcher.group(1))).trim();
        }
        return EditTextUtils.decode("");
    }

    /**
     * Parses the content as a JSON object and reads one string field from a nested object. The
     * value comes back through cleanLink only if isVideoUrl accepts it. Malformed JSON, a missing
     * nested object or a rejected value all give the fixed fallback text.
     */
    public static String extractJsonUrl(String content) {
        try {
            JSONObject root = new JSONObject(trimOrEmpty(content));
            JSONObject videoSource = root.optJSONObject(EditTextUtils.decode(""));
            if (videoSource == null) return EditTextUtils.decode("");
            String value = videoSource.optString(EditTextUtils.decode(""), EditTextUtils.decode(""));
            if (isVideoUrl(value)) return cleanLink(value);
        } catch (Throwable ignored) {
        }
        return EditTextUtils.decode("");
    }

    /**
     * Looks up three keys in order with the same two patterns that extractByKey uses, then falls
     * back to scanning the whole text with one general pattern. The first candidate that
     * isVideoUrl accepts is returned.
     */
    public static String findVideoUrl(String html) {

        if (html == null) return EditTextUtils.decode("");

        html = normalizeText(html);

        String[] keys = new String[]{
                EditTextUtils.decode(""),
                EditTextUtils.decode(""),
                EditTextUtils.decode("")
        };

        for (String key : keys) {

            // The raw matched group is checked before it is cleaned up.
            String value = EditTextUtils.decode("");
            // Runs normalizeText again on text that is already normalized, which adds five more
            // replacement passes for each key.
            String normalized = normalizeText(html);
            String[] patterns = new String[]{
                    EditTextUtils.decode("") + Pattern.quote(key) + EditTextUtils.decode(""),
                    Pattern.quote(key) + EditTextUtils.decode("")
            };
            // Only the first pattern that matches is used. If its value is then rejected by
            // isVideoUrl, the second pattern is not tried for this key and the search moves on to
            // the next key.
            for (String pattern : patterns) {
                Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(normalized);
                if (matcher.find()) {
                    value = matcher.group(1);
                    break;
                }
            }

            if (isVideoUrl(value)) {

                String clean = cleanLink(value);

                return clean;
            }
        }

        Matcher matcher = Pattern.compile(
                EditTextUtils.decode(""),
                Pattern.CASE_INSENSITIVE
        ).matcher(html);

        // Here each match is cleaned first and then checked, the reverse of the keyed lookup, so
        // marks that cleanLink strips no longer affect the check.
        while (matcher.find()) {
            String value = cleanLink(matcher.group());
            if (isVideoUrl(value)) {
                return value;
            }
        }

        return EditTextUtils.decode("");
    }

    /**
     * Tries extractByKey with one fixed key. If that finds nothing, a separate case-insensitive
     * pattern is used, and its group 1 is returned normalized and trimmed.
     */
    public static String extractUrlParam(String html) {
        String url = extractByKey(html, EditTextUtils.decode(""));
        if (!TextUtils.isEmpty(url)) return url;
        Matcher matcher = Pattern.compile(EditTextUtils.decode(""), Pattern.CASE_INSENSITIVE).matcher(normalizeText(trimOrEmpty(html)));
        return matcher.find() ? normalizeText(trimOrEmpty(matcher.group(1))).trim() : EditTextUtils.decode("");
    }

    /**
     * Uses the same two-step lookup as extractUrlParam, with a different key and a different
     * pattern.
     */
    public static String extractAltParam(String html) {
        String video = extractByKey(html, EditTextUtils.decode(""));
        if (!TextUtils.isEmpty(video)) return video;
        Matcher matcher = Pattern.compile(EditTextUtils.decode(""), Pattern.CASE_INSENSITIVE).matcher(normalizeText(trimOrEmpty(html)));
        return matcher.find() ? normalizeText(trimOrEmpty(matcher.group(1))).trim() : EditTextUtils.decode("");
    }

    /**
     * Tries three ways in order. For hosts that contain a fixed substring, it returns the path
     * with one literal replaced. Otherwise it returns a named query parameter. Otherwise it
     * returns the path segment that follows the first segment matching one of three fixed names.
     */
    public static String parseVideoId(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null) return EditTextUtils.decode("");
            if (host.toLowerCase(Locale.US).contains(EditTextUtils.decode(""))) {
                String path = uri.getPath();
                return path == null ? EditTextUtils.decode("") : path.replace(EditTextUtils.decode(""), EditTextUtils.decode("")).trim();
            }
            String idParam = uri.getQueryParameter(EditTextUtils.decode(""));
            if (!TextUtils.isEmpty(idParam)) return idParam;
            String path = uri.getPath();
            if (path != null) {
                String[] segments = path.split(EditTextUtils.decode(""));
                // The loop stops one before the end, so segments[i + 1] is always in range. For
                // segments {"", M, "abc"}, where M is one of the names, it returns "abc"; a name
                // in the last segment is never matched.
                for (int i = 0; i < segments.length - 1; i++) {
                    if (EditTextUtils.decode("").equalsIgnoreCase(segments[i]) || EditTextUtils.decode("").equalsIgnoreCase(segments[i]) || EditTextUtils.decode("").equalsIgnoreCase(segments[i])) {
                        return segments[i + 1];
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return EditTextUtils.decode("");
    }

    /**
     * Tries four patterns in order and returns group 1 of the first one that matches. Unlike
     * extractByKey, the group is returned without normalizing or trimming.
     */
    public static String extractMediaLink(String html) {
        html = normalizeText(trimOrEmpty(html));
        if (TextUtils.isEmpty(html)) return EditTextUtils.decode("");
        String[] patterns = new String[]{
                EditTextUtils.decode(""),
                EditTextUtils.decode(""),
                EditTextUtils.decode(""),
                EditTextUtils.decode("")
        };
        for (String pattern : patterns) {
            Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            if (matcher.find()) return matcher.group(1);
        }
        return EditTextUtils.decode("");
    }

    // ── 工具方法 ─────────────────────────────────────────────────────────

    public static String mapToString(Map map) {
        // Writes each entry as the key, a separator, the value and a newline. Entries whose key
        // and value are both null are skipped, and a null key on its own prints a fixed text. List
        // values are joined with a separator.
        if (map == null) return EditTextUtils.decode("");
        StringBuilder builder = new StringBuilder();
        for (Object entry : map.entrySet()) {
            Map.Entry kv = (Map.Entry) entry;
            Object key = kv.getKey();
            Object value = kv.getValue();
            if (key == null && value == null) {
                continue;
            }
            // fetchResponse passes HttpURLConnection header fields here, and that map holds the
            // status line under a null key, which takes this branch.
            builder.append(key == null ? EditTextUtils.decode("") : key.toString());
            builder.append(EditTextUtils.decode(""));
            if (value instanceof List) builder.append(TextUtils.join(EditTextUtils.decode(""), (List<?>) value));
            else builder.append(value);
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Null or empty input gives false. Otherwise the result is true if the value contains any of
     * three substrings as written, or a fourth one in its upper-case form, so only the fourth
     * check ignores case.
     */
    public static boolean looksLikeVideo(String url) {
        String value = trimOrEmpty(url);
        if (TextUtils.isEmpty(value)) return false;
        String upper = value.toUpperCase(Locale.US);
        return value.contains(EditTextUtils.decode("")) || value.contains(EditTextUtils.decode("")) ||
                value.contains(EditTextUtils.decode("")) || upper.contains(EditTextUtils.decode(""));
    }

    /**
     * Lower-cases the trimmed input, so every check ignores case. The value needs a fixed prefix
     * and at least one of three substrings.
     */
    public static boolean isVideoUrl(String url) {
        String value = trimOrEmpty(url).toLowerCase(Locale.US);
        return value.startsWith(EditTextUtils.decode("")) && (value.contains(EditTextUtils.decode("")) ||
                value.contains(EditTextUtils.decode("")) || value.contains(EditTextUtils.decode("")));
    }

    /**
     * Rewrites links for two hosts, which are compared after lower-casing. The first host gets a
     * literal replacement across the whole value. The second gets a fixed prefix plus the id from
     * parseVideoId, when an id is found. Any other host, a missing id or a parse error returns the
     * trimmed input unchanged.
     */
    public static String normalizeUrl(String url) {
        String value = trimOrEmpty(url);
        if (TextUtils.isEmpty(value)) return EditTextUtils.decode("");
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost() == null ? EditTextUtils.decode("") : uri.getHost().toLowerCase(Locale.US);
            if (EditTextUtils.decode("").equals(host)) return value.replace(EditTextUtils.decode(""), EditTextUtils.decode(""));
            if (EditTextUtils.decode("").equals(host)) {
                String id = parseVideoId(value);
                if (!TextUtils.isEmpty(id)) return EditTextUtils.decode("") + id;
            }
        } catch (Throwable ignored) {
        }
        return value;
    }

    // ── 生命周期 ─────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored extras are restored onto the intent before logIntentExtras, readIntentUrl or
        // the fallback path read them.
        IntentExtrasStash.restoreExtras(getIntent());
        // Each setup step below has its own catch, so a failure there does not stop routing. Only
        // exceptions thrown by readIntentUrl or routeUrl reach the fallback handler.
        try {

            logIntentExtras();

            try {
                watchdog = new SecurityWatchdog(this);
            } catch (Throwable ignored) {
            }

            try {
                hideSystemBars();
            } catch (Throwable ignored) {
            }

            try {
                // Window attributes go to WindowHelper only on API 28 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowHelper.apply(getWindow().getAttributes());
                }
            } catch (Throwable ignored) {
            }

            showLoadingView();

            readIntentUrl();
            routeUrl();

        } catch (Throwable throwable) {

            try {
                // Runs only if no hand-off has happened yet. It takes the URL from targetUrl, or
                // from the intent extra when targetUrl is still empty, for example because
                // readIntentUrl threw before setting it.
                if (!launched) {
                    launched = true;
                    String fallbackUrl = trimOrEmpty(targetUrl);
                    if (TextUtils.isEmpty(fallbackUrl)) fallbackUrl = trimOrEmpty(getIntent() == null ? EditTextUtils.decode("") : getIntent().getStringExtra(StringTable.get(0)));
                    String fallbackReferer = trimOrEmpty(getIntent() == null ? EditTextUtils.decode("") : getIntent().getStringExtra(StringTable.get(2)));
                    if (!TextUtils.isEmpty(fallbackReferer)) referer = fallbackReferer;
                    String fallbackId = parseVideoId(fallbackUrl);
                    // When an id can be parsed, the URL is replaced by a fixed template around
                    // that id.
                    if (!TextUtils.isEmpty(fallbackId)) fallbackUrl = EditTextUtils.decode("") + fallbackId + EditTextUtils.decode("");
                    if (TextUtils.isEmpty(fallbackUrl)) fallbackUrl = EditTextUtils.decode("");
                    Intent fallbackIntent = new Intent(UrlRouterActivity.this, WebActivity.class);
                    // Starts from the incoming extras returned by IntentExtrasStash and overrides
                    // four keys before starting WebActivity.
                    HashMap fallbackExtras = IntentExtrasStash.extractExtras(getIntent());
                    fallbackExtras.put(StringTable.get(0), fallbackUrl);
                    fallbackExtras.put(StringTable.get(2), referer);
                    fallbackExtras.put(StringTable.get(3), EditTextUtils.decode(""));
                    fallbackExtras.put(StringTable.get(5), EditTextUtils.decode(""));
                    IntentExtrasStash.attachExtras(fallbackIntent, fallbackExtras);
                    startActivity(fallbackIntent);
                    finish();
                }
            } catch (Throwable fallbackThrowable) {
                try {
                    // If building the fallback fails, the activity still closes instead of staying
                    // on the loading screen.
                    finish();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            // Monitoring runs only while the activity is visible, started here and stopped in
            // onStop.
            if (watchdog != null) watchdog.startMonitoring();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onStop() {
        try {
            if (watchdog != null) watchdog.stopMonitoring();
        } catch (Throwable ignored) {
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again each time the window regains focus, because dialogs or
        // switching apps can bring them back.
        if (hasFocus) hideSystemBars();
    }

    // ── 初始化 UI ─────────────────────────────────────────────────────────

    public final void showLoadingView() {
        // Builds a centered vertical layout in code: a dark background with 24dp padding, a 56dp
        // spinner that turns without end, and a line of text below it with an 18dp top margin. A
        // failure here leaves the activity without content, but routing still continues.
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setBackgroundColor(Color.rgb(26, 26, 46));
            int padding = dpToPx(24);
            layout.setPadding(padding, padding, padding, padding);

            ProgressBar progressBar = new ProgressBar(this);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56));
            progressBar.setIndeterminate(true);
            layout.addView(progressBar, progressParams);

            TextView textView = new TextView(this);
            textView.setText(EditTextUtils.decode(""));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.topMargin = dpToPx(18);
            layout.addView(textView, textParams);

            setContentView(layout);
        } catch (Throwable ignored) {
        }
    }

    // ── 路由逻辑 ──────────────────────────────────────────────────────────

    public final void routeUrl() {
        // An empty target goes straight to fallbackToWeb. Links that contain either of two
        // substrings, ignoring case, are handled by PageLoadTask in mode 0 on a newly named thread
        // instead of the UI thread. All other links go to openPlayer unchanged.
        if (TextUtils.isEmpty(targetUrl)) {
            fallbackToWeb();
            return;
        }
        String lowerUrl = trimOrEmpty(targetUrl).toLowerCase(Locale.US);
        if (lowerUrl.contains(EditTextUtils.decode("")) || lowerUrl.contains(EditTextUtils.decode(""))) {
            new Thread(new PageLoadTask(this, 0), EditTextUtils.decode("")).start();
        } else {
            openPlayer(targetUrl);
        }
    }

    /**
     * Returns a new map on every call. It holds the referer under a table key, four fixed pairs
     * and the origin (or a default), plus a cookie entry only when the argument is not empty.
     */
    public final HashMap buildRequestHeaders(String cookie) {
        HashMap headers = new HashMap();
        headers.put(StringTable.get(63), referer);
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), TextUtils.isEmpty(origin) ? EditTextUtils.decode("") : origin);
        if (!TextUtils.isEmpty(cookie)) headers.put(EditTextUtils.decode(""), cookie);
        return headers;
    }

    /**
     * Joins fixed pieces with videoId, path, extra and keyword, each one passed through
     * sanitizeUrl. The keyword adds its wrapped parameter only when it is not empty; otherwise a
     * fixed piece stands in its place.
     */
    public final String buildRequestUrl(String path, String extra, String keyword) {
        String keywordParam = TextUtils.isEmpty(keyword) ? EditTextUtils.decode("") : EditTextUtils.decode("") + sanitizeUrl(keyword) + EditTextUtils.decode("");
        return EditTextUtils.decode("") +
                EditTextUtils.decode("") + sanitizeUrl(videoId) + EditTextUtils.decode("") +
                EditTextUtils.decode("") + EditTextUtils.decode("") +
                EditTextUtils.decode("") + EditTextUtils.decode("") +
                EditTextUtils.decode("") + EditTextUtils.decode("") +
                EditTextUtils.decode("") + sanitizeUrl(path) +
                EditTextUtils.decode("") + EditTextUtils.decode("") +
                sanitizeUrl(extra) + EditTextUtils.decode("") +
                keywordParam +
                EditTextUtils.decode("") + EditTextUtils.decode("") +
                EditTextUtils.decode("") + EditTextUtils.decode("");
    }

    /**
     * Handles the referer and origin the same way as buildRequestHeaders, but with a smaller fixed
     * set and no cookie entry of its own.
     */
    public final HashMap buildDefaultHeaders() {
        HashMap headers = new HashMap();
        headers.put(StringTable.get(63), referer);
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), TextUtils.isEmpty(origin) ? EditTextUtils.decode("") : origin);
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        return headers;
    }

    /**
     * Like buildDefaultHeaders, but the origin header comes from the argument instead of the
     * origin field.
     */
    public final HashMap buildHeadersFor(String originUrl) {
        HashMap headers = new HashMap();
        headers.put(StringTable.get(63),
                referer);
        headers.put(EditTextUtils.decode(""),
                EditTextUtils.decode(
                        ""));
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        headers.put(EditTextUtils.decode(""), TextUtils.isEmpty(originUrl) ? EditTextUtils.decode("") : originUrl);
        return headers;
    }

    /**
     * Seeds two fixed cookies. This runs on every readIntentUrl, and put replaces any existing
     * entry with the same name.
     */
    public final void initDefaultCookies() {
        responseCookies.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
        responseCookies.put(EditTextUtils.decode(""), EditTextUtils.decode(""));
    }

    /**
     * videoId is parsed first because origin depends on it: origin is a fixed prefix plus the id
     * when one is found, otherwise normalizeUrl of the target. A missing extra leaves targetUrl
     * empty, and routeUrl then sends it to the web fallback.
     */
    public final void readIntentUrl() {
        targetUrl = trimOrEmpty(getIntent().getStringExtra(StringTable.get(0)));
        referer = defaultReferer;
        videoId = parseVideoId(targetUrl);
        origin = !TextUtils.isEmpty(videoId) ? EditTextUtils.decode("") + videoId : normalizeUrl(targetUrl);
        initDefaultCookies();
    }

    /**
     * Does nothing if another hand-off has already run. The URL is cleaned, then sent to
     * Media3pAct together with the incoming extras and overrides for the referer, the origin and
     * several fixed values, two of them booleans. finish() removes this screen so Back does not
     * return to the loading view.
     */
    public final void openPlayer(String videoUrl) {
        if (launched) return;
        launched = true;
        String playUrl = cleanLink(videoUrl);

        Intent playIntent = new Intent(UrlRouterActivity.this, Media3pAct.class);
        HashMap playerExtras = IntentExtrasStash.extractExtras(getIntent());
        playerExtras.put(StringTable.get(0), playUrl);
        playerExtras.put(StringTable.get(2), referer);
        playerExtras.put(StringTable.get(3), TextUtils.isEmpty(origin) ? EditTextUtils.decode("") : origin);
        playerExtras.put(StringTable.get(5), EditTextUtils.decode(""));
        playerExtras.put(StringTable.get(8), StringTable.get(36));
        playerExtras.put(StringTable.get(32), Boolean.TRUE);
        playerExtras.put(StringTable.get(33), Boolean.FALSE);
        IntentExtrasStash.attachExtras(playIntent, playerExtras);
        startActivity(playIntent);
        finish();
    }

    /**
     * Sets launched before posting, so later calls to openPlayer or to this method do nothing. The
     * work itself runs as PageLoadTask mode 1 on the UI thread, which means a worker thread can
     * call this.
     */
    public final void fallbackToWeb() {
        if (launched) return;
        launched = true;
        runOnUiThread(new PageLoadTask(this, 1));
    }

    /**
     * Sends one request with the default headers, capped at 524288 bytes, and ignores any failure.
     * It then posts a ResolvedUrlTask carrying the cleaned URL and the scheme to the UI thread.
     * fetchResponse blocks on the network, so a caller on the UI thread would get an error here
     * and leave the cookies unchanged.
     */
    public final void resolveAndOpen(String requestUrl, String scheme) {
        requestUrl = cleanLink(requestUrl);
        try {
            // The response is not read here; the request only updates the stored cookies.
            fetchResponse(EditTextUtils.decode(""), requestUrl, buildDefaultHeaders(), null, 524288);
        } catch (Throwable ignored) {
        }
        runOnUiThread(new ResolvedUrlTask(this, requestUrl, scheme));
    }

    public final HttpResponse fetchResponse(String method, String url, HashMap headers, String body, int maxBytes) throws IOException {
        // Copies the caller's headers into a new map, so the map passed in is never changed.
        HashMap requestHeaders = new HashMap();
        requestHeaders.putAll(headers);
        // Stored cookies are joined into one header only when the caller gave no such header or an
        // empty one. Entries with an empty name or value are skipped, and the header is left out
        // if nothing is left.
        if (!responseCookies.isEmpty() && (!requestHeaders.containsKey(EditTextUtils.decode("")) ||
                TextUtils.isEmpty((CharSequence) requestHeaders.get(EditTextUtils.decode(""))))) {
            StringBuilder cookieBuilder = new StringBuilder();
            for (Object entry : responseCookies.entrySet()) {
                Map.Entry cookie = (Map.Entry) entry;
                if (cookie == null || TextUtils.isEmpty((CharSequence) cookie.getKey()) || TextUtils.isEmpty((CharSequence) cookie.getValue())) continue;
                if (cookieBuilder.length() > 0) cookieBuilder.append(EditTextUtils.decode(""));
                cookieBuilder.append((String) cookie.getKey()).append('=').append((String) cookie.getValue());
            }
            if (cookieBuilder.length() > 0) {
                requestHeaders.put(EditTextUtils.decode(""), cookieBuilder.toString());
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Follows redirects, waits up to 20 s to connect and up to 30 s for each read.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        for (Object entry : requestHeaders.entrySet()) {
            Map.Entry header = (Map.Entry) entry;
            connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
        }
        // For one method, compared ignoring case, the trimmed body is encoded and written with an
        // explicit length header. No other method sends the body.
        if (EditTextUtils.decode("").equalsIgnoreCase(method)) {
            connection.setDoOutput(true);
            byte[] bytes = trimOrEmpty(body).getBytes(EditTextUtils.decode(""));
            connection.setRequestProperty(EditTextUtils.decode(""), String.valueOf(bytes.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bytes);
            }
        }

        // getResponseCode sends the request and waits for the status, so the response headers can
        // be read after it.
        int responseCode = connection.getResponseCode();
        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
        if (responseHeaders != null) {
            for (Map.Entry<String, List<String>> headerEntry : responseHeaders.entrySet()) {
                // Only headers with the fixed cookie name, ignoring case, are parsed; the null-key
                // status entry is skipped.
                if (headerEntry.getKey() == null || !EditTextUtils.decode("").equalsIgnoreCase(headerEntry.getKey())) continue;
                List<String> cookieValues = headerEntry.getValue();
                if (cookieValues == null) continue;
                for (String cookieValue : cookieValues) {
                    if (TextUtils.isEmpty(cookieValue)) continue;
                    // Only the text before the first ';' is kept, which drops the cookie
                    // attributes. For example, "sid=abc; Path=/" stores sid as abc. Pairs with no
                    // '=' or starting with '=' are skipped.
                    int splitIndex = cookieValue.indexOf(';');
                    String pair = splitIndex >= 0 ? cookieValue.substring(0, splitIndex) : cookieValue;
                    int equalsIndex = pair.indexOf('=');
                    if (equalsIndex <= 0) continue;
                    String name = pair.substring(0, equalsIndex).trim();
                    String value = pair.substring(equalsIndex + 1).trim();
                    if (!TextUtils.isEmpty(name)) {
                        responseCookies.put(name, value);
                    }
                }
            }
        }

        String headerString = mapToString(connection.getHeaderFields());
        // Statuses of 400 and above read the error stream, which can be null; in that case the
        // body becomes a fixed text.
        InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (inputStream == null) {
            body = EditTextUtils.decode("");
        } else {
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int totalBytes = 0;
                int readBytes;
                while ((readBytes = bufferedInputStream.read(buffer)) != -1) {
                    // Reads in 8192-byte chunks but writes no more than maxBytes. With maxBytes
                    // 10000, the second read writes 1808 bytes, totalBytes reaches 16384 and the
                    // loop stops. totalBytes counts bytes read, not bytes written.
                    int allowedBytes = Math.max(0, maxBytes - totalBytes);
                    int bytesToWrite = Math.min(readBytes, allowedBytes);
                    if (bytesToWrite > 0) {
                        outputStream.write(buffer, 0, bytesToWrite);
                    }
                    totalBytes += readBytes;
                    if (totalBytes >= maxBytes) break;
                }
                body = outputStream.toString(EditTextUtils.decode(""));
                // The marker with maxBytes is added whenever the limit is reached, including a
                // response of exactly maxBytes.
                if (totalBytes >= maxBytes) {
                    body = body + EditTextUtils.decode("") + maxBytes + EditTextUtils.decode("");
                }
            }
        }

        connection.disconnect();
        return new HttpResponse(responseCode, body, headerString);
    }

    /**
     * Builds one line of text from every extra. Three keys print their value in full, two keys
     * print only the length of their value, and every other key prints in full. Any failure is
     * ignored.
     */
    public final void logIntentExtras() {
        try {
            Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
            if (bundle == null || bundle.isEmpty()) {
                return;
            }
            StringBuilder logBuilder = new StringBuilder(EditTextUtils.decode(""));
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                String valueString = value == null ? EditTextUtils.decode("") : value.toString();
                if (!StringTable.get(0).equalsIgnoreCase(key) &&
                        !StringTable.get(3).equalsIgnoreCase(key) &&
                        !StringTable.get(5).equalsIgnoreCase(key)) {
                    if (StringTable.get(2).equalsIgnoreCase(key) || StringTable.get(4).equalsIgnoreCase(key)) {
                        // For a 40-character value this appends the key, a fixed text, 40 and ']'.
                        logBuilder.append(key).append(EditTextUtils.decode("")).append(valueString.length()).append(']');
                    } else {
                        logBuilder.append(key).append('=').append(valueString);
                    }
                } else {
                    logBuilder.append(key).append('=').append(valueString);
                }
                logBuilder.append(EditTextUtils.decode(""));
            }
            // Cuts the last two characters after the final entry before closing the text with '}'.
            if (logBuilder.length() > 1) logBuilder.setLength(logBuilder.length() - 2);
            logBuilder.append('}');
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scales by screen density and rounds. For example, 24 dp at density 2.75 gives 66 px, and 56
     * dp gives 154 px.
     */
    public final int dpToPx(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    public final void hideSystemBars() {
        // On API 30 and later, hides the status and navigation bars through WindowInsetsController
        // and passes the controller to InsetsHelper. Older versions set immersive-sticky flags on
        // the decor view, which also lay out content behind the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                InsetsHelper.apply(controller);
            }
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

}
