/*
 * Reads a page address and related extras from the launching intent, shows a spinner screen, and
 * forwards to a media player activity or a web activity. onCreate restores stashed extras, creates
 * a watchdog, hides the system bars, builds the loading view, copies the extras into fields and
 * then calls routeUrl. Every hand-off to another activity checks and sets the shared volatile
 * launched flag, so a second attempt returns early, and each one finishes this activity. Static
 * helpers normalize URLs and search HTML for a video address, and fetchPage downloads a page with
 * custom headers and a size cap. onStart and onStop start and stop the watchdog.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaLauncherActivity extends Activity {
    public static final int NO_ERROR = 0;
    /**
     * Volatile because routeUrl can start a second thread, so a value written on one thread is
     * visible on the other. showFallbackOnce, launchMediaPlayer and the failure path in onCreate
     * each set it before starting another activity.
     */
    public volatile boolean launched = false;
    /**
     * Set from the extra under key StringTable.get(0) in readIntentExtras. routeUrl and the
     * onCreate failure path read it.
     */
    public String pageUrl = StringCipher.decode("");
    /**
     * Replaced only when the intent carries a non-empty referrer extra; otherwise it keeps this
     * initial value.
     */
    public String referrer = StringCipher.decode("");
    /**
     * Taken from the intent only when that extra is an http-style URL, or copied from pageUrl when
     * the page itself looks like media; otherwise it keeps this initial value.
     */
    public String alternateUrl = StringCipher.decode("");

    /**
     * Reset on every call to readIntentExtras, either to an origin derived from the extra or to a
     * constant.
     */
    public String originUrl = StringCipher.decode("");

    /**
     * Stays null when its constructor throws in onCreate, which is why onStart and onStop check it
     * before use.
     */
    public SecurityWatchdog watchdog;

    static {
        StringCipher.decode("");
    }

    /**
     * Trims and runs cleanText before testing any prefix or suffix, so whitespace or text that
     * cleanText replaces cannot hide them.
     */
    public static String cleanUrl(String url) {
        String cleaned = trimOrEmpty(url);
        cleaned = cleanText(cleaned).trim();

        // When the cleaned text starts with this prefix, a fixed string is put in front of it,
        // completing an address that lacks its leading part.
        if (cleaned.startsWith(StringCipher.decode(""))) {
            cleaned = StringCipher.decode("") + cleaned;
        }

        // Each pass drops one trailing character and trims again, so a run of matching endings is
        // removed in full. The loop only ends once no listed suffix matches.
        while (cleaned.endsWith(StringCipher.decode(""))
                || cleaned.endsWith(StringCipher.decode(""))
                || cleaned.endsWith(StringCipher.decode(""))
                || cleaned.endsWith(StringCipher.decode(""))
                || cleaned.endsWith(StringCipher.decode(""))) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }

        return cleaned;
    }

    /**
     * Applies a fixed chain of literal replacements, including replacements of two joined strings.
     * A null input yields a constant instead of throwing.
     */
    public static String cleanText(String text) {
        if (text == null) {
            return StringCipher.decode("");
        }

        String cleaned = text;
        // The chain runs five times, so text that a replacement newly produces can be replaced
        // again in a later round. Nesting deeper than five rounds is left as is.
        for (int i = 0; i < 5; i++) {
            cleaned = cleaned
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode(""), StringCipher.decode(""))

                    .replace(StringCipher.decode("") + StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode("") + StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode("") + StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode("") + StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode("") + StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode("") + StringCipher.decode(""), StringCipher.decode(""))
                    .replace(StringCipher.decode("") + StringCipher.decode(""), StringCipher.decode(""));
        }
        return cleaned;
    }

    public static String trimOrEmpty(String value) {
        // Gives callers a non-null, trimmed value, so the later startsWith, contains and isEmpty
        // checks never meet null.
        return value == null ? StringCipher.decode("") : value.trim();
    }

    /**
     * Case-insensitive prefix test after trimming; a null or blank input gives false, since
     * trimOrEmpty turns it into a constant.
     */
    public static boolean isHttpUrl(String url) {
        String lower = trimOrEmpty(url).toLowerCase(Locale.US);
        return lower.startsWith(StringCipher.decode("")) || lower.startsWith(StringCipher.decode(""));
    }

    /**
     * A substring test anywhere in the lowercased URL, so a marker found only in the query or
     * fragment also counts as media.
     */
    public static boolean looksLikeMedia(String url) {
        String lower = trimOrEmpty(url).toLowerCase(Locale.US);
        return lower.contains(StringCipher.decode(""))
                || lower.contains(StringCipher.decode(""))
                || lower.contains(StringCipher.decode(""));
    }

    /**
     * Multiplies by the screen density and rounds. For example, 24 dp at density 2.75 is 66.0,
     * giving 66 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Check-then-set on launched, then mode 1 of LaunchRunnable is posted to the UI thread. The
     * method may therefore be called from a background thread.
     */
    public final void showFallbackOnce() {
        if (launched) {
            return;
        }
        launched = true;
        StringCipher.decode("");
        StringCipher.decode("");
        Pattern logPattern = PatternHolder.pattern;
        runOnUiThread(new LaunchRunnable(this, 1));
    }

    /**
     * Called in onCreate and again each time the window regains focus, since the system can show
     * the bars again after a dialog or a swipe.
     */
    public final void hideSystemUi() {
        // From API 30 the WindowInsetsController hides the status and navigation bars together,
        // and InsetsHelper receives the same controller.
        if (Build.VERSION.SDK_INT >= 30) {
            final android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                InsetsHelper.applyInsets(controller);
            }
        } else {
            // Before API 30 the legacy flags are used. IMMERSIVE_STICKY lets swiped-in bars hide
            // again, and the LAYOUT flags lay the content out as if the bars were absent.
            @SuppressWarnings({"deprecation", "RedundantSuppression"})
            final int systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    /**
     * Reads the extras under keys 0, 2, 3 and 5. Each value is trimmed and null becomes a
     * constant, so missing extras never throw here.
     */
    public final void readIntentExtras() {
        pageUrl = trimOrEmpty(getIntent().getStringExtra(StringTable.get(0)));
        String intentReferrer = trimOrEmpty(getIntent().getStringExtra(StringTable.get(2)));
        String intentAlternate = trimOrEmpty(getIntent().getStringExtra(StringTable.get(3)));
        String intentOrigin = trimOrEmpty(getIntent().getStringExtra(StringTable.get(5)));

        if (!TextUtils.isEmpty(intentReferrer)) {
            referrer = intentReferrer;
        }

        // An explicit http-style alternate extra wins. Otherwise the page URL is used when it
        // looks like media. Otherwise the field keeps its previous value.
        if (!TextUtils.isEmpty(intentAlternate) && isHttpUrl(intentAlternate)) {
            alternateUrl = intentAlternate;
        } else if (looksLikeMedia(pageUrl)) {
            alternateUrl = pageUrl;
        }

        // The origin is built only from the scheme and host, plus the port when one is present and
        // is not the default for its scheme. Path and query are dropped. Uri.getPort returns -1
        // when the URL names no port, so a URL on port 8443 keeps ":8443"-style output, while one
        // on its scheme's default port does not.
        if (!TextUtils.isEmpty(intentOrigin) && isHttpUrl(intentOrigin)) {
            String derivedOrigin = StringCipher.decode("");
            try {
                final android.net.Uri parsed = android.net.Uri.parse(intentOrigin);
                if (parsed.getScheme() != null && parsed.getHost() != null) {
                    int port = parsed.getPort();
                    // Default ports are left out of the origin
                    if (port != -1 &&
                            !(StringCipher.decode("").equalsIgnoreCase(parsed.getScheme()) && port == 80) &&
                            !(StringCipher.decode("").equalsIgnoreCase(parsed.getScheme()) && port == 443)) {
                        derivedOrigin = parsed.getScheme() + StringCipher.decode("") + parsed.getHost() + StringCipher.decode("") + port;
                    } else {
                        derivedOrigin = parsed.getScheme() + StringCipher.decode("") + parsed.getHost();
                    }
                }
            } catch (Throwable ignored) {
                derivedOrigin = StringCipher.decode("");
            }
            originUrl = derivedOrigin;
        } else {
            originUrl = StringCipher.decode("");
        }

        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        Pattern logPattern = PatternHolder.pattern;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any extra is read, so every later getIntent read sees what restoreExtras has
        // done to the intent.
        IntentExtrasStash.restoreExtras(getIntent());

        // Any throwable from the setup steps below falls through to the catch, which opens the web
        // activity instead.
        try {
            StringCipher.decode("");
            try {
                Intent intent = getIntent();
                if (intent != null && intent.getAction() != null) {
                    intent.getAction();
                } else {
                    StringCipher.decode("");
                }
            } catch (Throwable ignored) {
                StringCipher.decode("");
            }

            StringCipher.decode("");
            try {
                Intent intent = getIntent();
                Uri uri = intent == null ? null : intent.getData();
                if (uri == null) {
                    StringCipher.decode("");
                } else {
                    uri.toString();
                }
            } catch (Throwable t) {
                StringCipher.decode("");
            }

            StringCipher.decode("");
            logIntentExtras();
            Pattern logPattern = PatternHolder.pattern;

            // A watchdog failure is swallowed so startup goes on. The field stays null, and
            // onStart and onStop check for that.
            try {
                watchdog = new SecurityWatchdog(this);
                StringCipher.decode("");
            } catch (Throwable t) {
                StringCipher.decode("");
                Pattern failurePattern = PatternHolder.pattern;
            }

            try {
                hideSystemUi();
                StringCipher.decode("");
            } catch (Throwable t) {
                StringCipher.decode("");
                Pattern failurePattern = PatternHolder.pattern;
            }

            try {
                // Cutout mode is applied only from API 28, the first level with display cutout
                // window attributes.
                if (Build.VERSION.SDK_INT >= 28) {
                    WindowHelper.applyCutoutMode(getWindow().getAttributes());
                }
            } catch (Throwable t) {
                StringCipher.decode("");
                Pattern failurePattern = PatternHolder.pattern;
            }

            // The loading view is set before the extras are read and routed, so a screen is shown
            // while routeUrl's background work runs.
            showLoadingScreen();
            readIntentExtras();

            StringCipher.decode("");

            routeUrl();
        } catch (Throwable t) {
            StringCipher.decode("");
            Pattern logPattern = PatternHolder.pattern;
            StringCipher.decode("");
            // Runs only if no hand-off has started yet. It uses pageUrl, or the raw extra if that
            // field is still empty, and falls back to a constant when both are empty.
            try {
                // Startup failed: hand the page over to the web view instead
                if (!launched) {
                    launched = true;
                    String currentUrl = trimOrEmpty(pageUrl);
                    if (TextUtils.isEmpty(currentUrl)) {
                        currentUrl = trimOrEmpty(getIntent() == null ? StringCipher.decode("") : getIntent().getStringExtra(StringTable.get(0)));
                    }
                    String ref = trimOrEmpty(getIntent() == null ? StringCipher.decode("") : getIntent().getStringExtra(StringTable.get(2)));
                    if (!TextUtils.isEmpty(ref)) {
                        referrer = ref;
                    }
                    if (TextUtils.isEmpty(currentUrl)) {
                        currentUrl = StringCipher.decode("");
                    }

                    StringCipher.decode("");
                    StringCipher.decode("");

                    // All original extras are copied and the four URL keys are overridden. The
                    // alternate key falls back to the current URL when alternateUrl is not
                    // http-style.
                    Intent intent = new Intent(this, WebActivity.class);
                    HashMap fe = IntentExtrasStash.extractExtras(getIntent());
                    fe.put(StringTable.get(0), currentUrl);
                    fe.put(StringTable.get(2), referrer);
                    fe.put(StringTable.get(3), isHttpUrl(alternateUrl) ? alternateUrl : currentUrl);
                    fe.put(StringTable.get(5), originUrl);
                    IntentExtrasStash.attachExtras(intent, fe);
                    startActivity(intent);
                    finish();
                }
            } catch (Throwable t2) {
                StringCipher.decode("");
                Pattern failurePattern = PatternHolder.pattern;
                try {
                    finish();
                } catch (Throwable ignored) { }
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again only when focus returns, not when it is lost.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Guarded by launched, so a second call after any hand-off does nothing.
     */
    public final void launchMediaPlayer(String urlToOpen) {
        if (launched) {
            return;
        }
        launched = true;

        // The URL is cleaned here, while referrer, alternateUrl and originUrl are passed as
        // readIntentExtras left them.
        final String cleanedUrl = cleanUrl(urlToOpen);
        StringCipher.decode("");
        StringCipher.decode("");
        Pattern logPattern = PatternHolder.pattern;

        Intent intent = new Intent(this, Media3pAct.class);
        // Starts from a copy of all incoming extras, overrides keys 0, 2, 3 and 5, and adds two
        // boolean flags under keys 32 and 33.
        HashMap mp = IntentExtrasStash.extractExtras(getIntent());
        mp.put(StringTable.get(0), cleanedUrl);
        mp.put(StringTable.get(2), referrer);
        mp.put(StringTable.get(3), alternateUrl);
        mp.put(StringTable.get(5), originUrl);
        mp.put(StringTable.get(32), true);
        mp.put(StringTable.get(33), false);
        IntentExtrasStash.attachExtras(intent, mp);
        startActivity(intent);
        // Finishing removes this launcher from the back stack, so Back from the player does not
        // return here.
        finish();
    }

    /**
     * Builds the view in code: a centered vertical layout with a 24 dp padding, a 56 by 56 dp
     * indeterminate spinner, and 18 sp white text 18 dp below it. Any failure is swallowed so
     * routing still runs.
     */
    public final void showLoadingScreen() {
        try {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(Color.rgb(26, 26, 46));
            int p = dpToPx(24);
            root.setPadding(p, p, p, p);

            ProgressBar progressBar = new ProgressBar(this);
            LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56));
            progressBar.setIndeterminate(true);
            root.addView(progressBar, pbLp);

            TextView text = new TextView(this);
            text.setText(StringCipher.decode(""));
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvLp.topMargin = dpToPx(18);
            root.addView(text, tvLp);

            setContentView(root);
            StringCipher.decode("");
            Pattern logPattern = PatternHolder.pattern;
        } catch (Throwable t) {
            StringCipher.decode("");
            Pattern logPattern = PatternHolder.pattern;
        }
    }

    /**
     * Three cases are checked in order: an empty URL goes to the fallback, a media-looking URL
     * opens the player directly, and any other URL goes to the background thread.
     */
    public final void routeUrl() {

        if (TextUtils.isEmpty(pageUrl)) {
            StringCipher.decode("");
            showFallbackOnce();
            return;
        }

        if (looksLikeMedia(pageUrl)) {
            StringCipher.decode("");
            launchMediaPlayer(pageUrl);
            return;
        }

        // Mode 0 of LaunchRunnable runs on a new named thread, keeping its work off the UI thread.
        Thread thread = new Thread(new LaunchRunnable(this, 0), StringCipher.decode(""));
        thread.start();
    }

    /**
     * Fetches the cleaned page with buildRequestHeaders and a cap of 512 * 1024 = 524288 bytes.
     * Every failure is caught, and the DispatchTask is posted to the UI thread with the cleaned
     * URL and the referrer whether or not the fetch succeeded.
     */
    public final void loadPageThenOpen(String videoPageUrl, String referrerUrl) {
        String targetPageUrl = cleanUrl(videoPageUrl);
        try {
            HashMap headers = buildRequestHeaders();
            StringCipher.decode("");
            HttpResult pageResult = fetchPage(targetPageUrl, headers, 512 * 1024);
            String html = pageResult.body;
            try {
                String t = trimOrEmpty(html);
                // Finds the end of the first line of the trimmed body. A body with no newline is
                // left whole.
                int nl = t.indexOf('\n');
                if (nl >= 0) {
                    t.substring(0, nl);
                }

                StringCipher.decode("");
                StringCipher.decode("");
                StringCipher.decode("");
                Pattern logPattern = PatternHolder.pattern;
            } catch (Throwable inner) {
                StringCipher.decode("");
                Pattern failurePattern = PatternHolder.pattern;
            }
        } catch (Throwable t) {
            StringCipher.decode("");
            Pattern failurePattern = PatternHolder.pattern;
        }

        runOnUiThread(new DispatchTask(this, targetPageUrl, referrerUrl));
    }

    /**
     * Sends the referrer under key 63, four fixed pairs, alternateUrl when it is http-style or
     * pageUrl otherwise, and originUrl. Keys that decode the same would overwrite each other in
     * the map.
     */
    public final HashMap buildRequestHeaders() {
        HashMap headers = new HashMap();
        headers.put(StringTable.get(63), referrer);
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), isHttpUrl(alternateUrl) ? alternateUrl : pageUrl);
        headers.put(StringCipher.decode(""), originUrl);
        return headers;
    }

    /**
     * Same as buildRequestHeaders, except that a constant is used instead of pageUrl when
     * alternateUrl is not http-style.
     */
    public final HashMap buildFallbackHeaders() {
        HashMap headers = new HashMap();
        headers.put(StringTable.get(63), referrer);
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), StringCipher.decode(""));
        headers.put(StringCipher.decode(""), isHttpUrl(alternateUrl) ? alternateUrl : StringCipher.decode(""));
        headers.put(StringCipher.decode(""), originUrl);
        return headers;
    }

    public static HttpResult fetchPage(String pageUrl, HashMap headers, int maxBytes) throws IOException {
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        // The copy, with one value replaced by its length, is only turned into text; the request
        // itself is sent with the original headers map.
        HashMap safeHeaders = new HashMap(headers);
        if (safeHeaders.containsKey(StringCipher.decode(""))) {
            safeHeaders.put(StringCipher.decode(""), StringCipher.decode("") + ((String) safeHeaders.get(StringCipher.decode(""))).length() + StringCipher.decode(""));
        }
        safeHeaders.toString();
        Pattern logPattern = PatternHolder.pattern;
        HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Follows redirects within the same protocol, waits 20 s to connect and 30 s between
        // reads. A timeout throws an IOException to the caller.
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(StringCipher.decode(""));

        // Every key and value is cast to String, so a non-String value throws ClassCastException
        // before the request is sent.
        Iterator it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
        }

        int code = conn.getResponseCode();

        String respHeaders = headersToString(conn.getHeaderFields());
        String body;
        // Status 400 and above read the error stream, which may be null, giving an empty body
        // instead of an exception.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) body = StringCipher.decode("");
        else {
            try (BufferedInputStream bin = new BufferedInputStream(in);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                int read = 0;
                // Only the first maxBytes bytes are kept
                while ((n = bin.read(buf)) != -1) {
                    // Only bytes below maxBytes are written. With maxBytes 524288 and 8192-byte
                    // reads, 64 full reads reach 524288 and the loop stops. A read that crosses
                    // the cap writes only its allowed part.
                    int allowed = Math.min(n, Math.max(0, maxBytes - read));
                    if (allowed > 0) bos.write(buf, 0, allowed);
                    read += n;
                    if (read >= maxBytes) break;
                }
                body = bos.toString(StringCipher.decode(""));
                // The marker is added whenever the count reaches the cap, so a body of exactly
                // maxBytes is marked too.
                if (read >= maxBytes) {
                    body += StringCipher.decode("") + maxBytes + StringCipher.decode("");
                }
            }
        }
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        headersToString(headers);
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        Pattern resultPattern = PatternHolder.pattern;
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        StringCipher.decode("");
        // The stream was already closed by try-with-resources; disconnect then releases the
        // connection before the result is built.
        conn.disconnect();
        return new HttpResult(code, body, respHeaders);
    }

    /**
     * Writes one line per entry: the key (or a constant for a null key, as HttpURLConnection uses
     * for the status line), a separator, then the value. List values are joined, and entries with
     * both key and value null are skipped.
     */
    public static String headersToString(Map m) {
        if (m == null) return StringCipher.decode("");
        StringBuilder sb = new StringBuilder();
        Iterator it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Object k = e.getKey();
            Object v = e.getValue();
            if (k == null && v == null) continue;
            sb.append(k == null ? StringCipher.decode("") : k.toString());
            sb.append(StringCipher.decode(""));
            if (v instanceof java.util.List) {
                sb.append(TextUtils.join(StringCipher.decode(""), (java.util.List) v));
            } else {
                sb.append(v);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Both tests must pass: a prefix on the lowercased, trimmed URL, and at least one of three
     * markers anywhere in it.
     */
    public static boolean isVideoUrl(String url) {
        String lower = trimOrEmpty(url).toLowerCase(Locale.US);
        return lower.startsWith(StringCipher.decode(""))
                && (lower.contains(StringCipher.decode(""))
                || lower.contains(StringCipher.decode(""))
                || lower.contains(StringCipher.decode("")));
    }

    /**
     * Each of the four patterns is compiled with DOTALL and CASE_INSENSITIVE and must have capture
     * group 1. Only its first match is checked; if that is not http-style after cleaning and
     * prefixing, the next pattern is tried.
     */
    public static String findVideoUrl(String html) {
        if (html == null) {
            return StringCipher.decode("");
        }
        String cleaned = cleanText(html);

        String[] patternStrings = {
                StringCipher.decode(""),
                StringCipher.decode(""),
                StringCipher.decode(""),
                StringCipher.decode(""),
        };

        for (int i = 0; i < patternStrings.length; i++) {
            Pattern pattern = Pattern.compile(patternStrings[i], Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(cleaned);
            if (matcher.find()) {
                String found = cleanUrl(matcher.group(1));
                if (found.startsWith(StringCipher.decode(""))) {
                    found = StringCipher.decode("") + found;
                }
                if (isHttpUrl(found)) {
                    return found;
                }
            }
        }

        return StringCipher.decode("");
    }

    /**
     * Searches six keys in order and, for each, takes the first of three templates that matches.
     * Pattern.quote makes the key's characters match literally.
     */
    public static String findMediaUrl(String html) {
        if (html == null) {
            return StringCipher.decode("");
        }
        String cleaned = cleanText(html);
        StringCipher.decode("");
        Pattern logPattern = PatternHolder.pattern;

        String[] keys = {
                StringCipher.decode(""),
                StringCipher.decode(""),
                StringCipher.decode(""),
                StringCipher.decode(""),
                StringCipher.decode(""),
                StringCipher.decode("")
        };

        for (int ti = 0; ti < keys.length; ti++) {
            String key = keys[ti];
            // Try each key with three pattern templates; the first match wins
            String value = StringCipher.decode("");
            // cleanText runs again on text that is already cleaned, so each key sees up to five
            // more rounds of replacement.
            String source = cleanText(cleaned);
            String[] templates = {
                    StringCipher.decode("") + Pattern.quote(key) + StringCipher.decode(""),
                    Pattern.quote(key) + StringCipher.decode(""),
                    Pattern.quote(key) + StringCipher.decode("")
            };
            for (int pi = 0; pi < templates.length; pi++) {
                Matcher matcher = Pattern.compile(templates[pi], Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(source);
                if (matcher.find()) {
                    value = matcher.group(1);
                    break;
                }
            }
            // If the matched value fails isVideoUrl, the search moves on to the next key; the
            // remaining templates for this key are not tried.
            if (isVideoUrl(value)) {
                String videoUrl = cleanUrl(value);
                StringCipher.decode("");
                StringCipher.decode("");
                Pattern foundPattern = PatternHolder.pattern;
                return videoUrl;
            }
        }

        // Used only when no key gives a video URL. Every match is cleaned and tested in order, and
        // the first to pass isVideoUrl is returned.
        Pattern directPattern = Pattern.compile(StringCipher.decode(""), Pattern.CASE_INSENSITIVE);
        Matcher directMatcher = directPattern.matcher(cleaned);
        while (directMatcher.find()) {
            String direct = cleanUrl(directMatcher.group());
            if (isVideoUrl(direct)) {
                StringCipher.decode("");
                Pattern foundPattern = PatternHolder.pattern;
                return direct;
            }
        }

        StringCipher.decode("");
        Pattern missPattern = PatternHolder.pattern;
        return StringCipher.decode("");
    }

    /**
     * Builds a summary of all extras. Keys 2 and 4 show only their value length, and all other
     * keys show the full value. A null value becomes a constant.
     */
    public final void logIntentExtras() {
        try {
            Intent intent = getIntent();
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || extras.isEmpty()) {
                StringCipher.decode("");
                return;
            }
            StringBuilder sb = new StringBuilder(StringCipher.decode(""));
            java.util.Set keys = extras.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();

                Object value = extras.get(key);
                String valueString = value == null ? StringCipher.decode("") : value.toString();
                if (StringTable.get(0).equalsIgnoreCase(key)
                        || StringTable.get(3).equalsIgnoreCase(key)
                        || StringTable.get(5).equalsIgnoreCase(key)) {
                    sb.append(key).append('=').append(valueString);
                } else if (StringTable.get(2).equalsIgnoreCase(key)
                        || StringTable.get(4).equalsIgnoreCase(key)) {
                    // Only the length of these values is shown
                    sb.append(key).append(StringCipher.decode("")).append(valueString.length()).append(']');
                } else {
                    sb.append(key).append('=').append(valueString);
                }
                sb.append(StringCipher.decode(""));
            }
            // Drops the last two characters, the separator left after the final entry, before the
            // closing brace.
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 2);
            }
            sb.append('}');
        } catch (Throwable t) {
            StringCipher.decode("");
            StringCipher.decode("");
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        StringCipher.decode("");
        Pattern logPattern = PatternHolder.pattern;
        try {
            // Monitoring starts on every onStart, matching the stop in onStop. A failure is
            // swallowed so the activity keeps running.
            if (watchdog != null) {
                watchdog.startMonitoring();
            }
        } catch (Throwable t) {
            StringCipher.decode("");
            Pattern failurePattern = PatternHolder.pattern;
        }
    }

    @Override
    public final void onStop() {
        StringCipher.decode("");
        Pattern logPattern = PatternHolder.pattern;
        try {
            // Stopped before super.onStop so the watchdog is idle when the activity leaves the
            // screen.
            if (watchdog != null) {
                watchdog.stopMonitoring();
            }
        } catch (Throwable t) {
            StringCipher.decode("");
            Pattern failurePattern = PatternHolder.pattern;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        StringCipher.decode("");
        Pattern logPattern = PatternHolder.pattern;
        super.onDestroy();
    }
}
