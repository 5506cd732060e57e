/*
 * Sets up a single WebView page. pageUrl lets a subclass change the address, the extras set
 * JavaScript, the user agent and cookies, and the first load carries Referer and Origin headers.
 * currentUrl and currentOrigin are filled in before that load, so WebViewEventClient has them from
 * its first callback. The static helpers decide which navigations may stay inside the WebView and
 * reduce a url to its origin.
 */
package com.fx.player.media;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.bridge.WebViewEventClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The "iframe" target: shows the url extra in a WebView driven by WebViewEventClient mode 0. The referer
 * and origin extras go with the first load as headers, the cookie into the CookieManager for that url,
 * and the user agent into the WebView's settings. Later navigations are loaded by the client itself.
 */
public class WebActivity extends AppCompatActivity {

    /** Read by WebViewEventClient; nothing sets it. */
    public static int state;

    /** The page shown (or being left), and its origin; WebViewEventClient keeps both up to date. */
    public String currentUrl;
    public String currentOrigin;

    /**
     * Public so that WebViewEventClient can switch between them; contentView is the WebView
     * itself.
     */
    public View loadingView;
    public View contentView;
    public View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = findViewById(R.id.web_content);
        contentView = webView;
        loadingView = findViewById(R.id.web_loading);
        errorView = findViewById(R.id.web_error);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) setTitle(title);
        // Resolved first, so the cookies, the saved origin and the load all use the same final
        // page address.
        String url = pageUrl(getIntent().getStringExtra("url"));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        String userAgent = getIntent().getStringExtra("useragent");
        // An empty extra keeps the WebView's default user agent.
        if (!TextUtils.isEmpty(userAgent)) settings.setUserAgentString(userAgent);

        // The cookie extra is a Cookie header value ("a=1; b=2"); CookieManager takes one cookie per call.
        String cookie = getIntent().getStringExtra("cookie");
        if (!TextUtils.isEmpty(cookie)) {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            // "a=1; b=2" becomes setCookie(url, "a=1") and setCookie(url, "b=2"); empty pieces,
            // such as one after a trailing ";", are skipped. The cookies are stored before
            // loadUrl, so the first request can carry them.
            for (String pair : cookie.split(";")) {
                if (!pair.trim().isEmpty()) cookies.setCookie(url, pair.trim());
            }
        }

        // The client is attached before the first load so that it receives that load's events too.
        webView.setWebViewClient(new WebViewEventClient(this, 0));
        currentUrl = url;
        currentOrigin = originOf(url);
        // These extra headers go only with this one request; later loads do not get them from
        // here.
        webView.loadUrl(url, buildHeaders(getIntent().getStringExtra("referer"), getIntent().getStringExtra("origin")));
    }

    /** The page to show for the url extra; YoutubeActivity shows the video's embed page instead. */
    protected String pageUrl(String url) {
        return url;
    }

    /** Only http and https pages open inside the WebView. */
    public static boolean isAllowedNavigationUrl(String url) {
        // A null or empty url has no scheme and is refused, and so is a url such as about:blank;
        // "HTTPS" passes because the comparison ignores case.
        String scheme = TextUtils.isEmpty(url) ? null : Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** scheme://host[:port] of the url, or "" when it has no scheme or host. */
    public static String originOf(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        // A url without a scheme, or one like "mailto:x" that has no host, gives "".
        if (uri.getScheme() == null || uri.getHost() == null) return "";
        String origin = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() > 0) origin += ":" + uri.getPort();
        return origin;
    }

    /** The extra request headers of a load: Referer and Origin, each only when it has a value. */
    public Map<String, String> buildHeaders(String refererUrl, String origin) {
        Map<String, String> headers = new HashMap<>();
        // When both values are empty the map is empty, and the load sends no extra headers.
        if (!TextUtils.isEmpty(refererUrl)) headers.put("Referer", refererUrl);
        if (!TextUtils.isEmpty(origin)) headers.put("Origin", origin);
        return headers;
    }
}
