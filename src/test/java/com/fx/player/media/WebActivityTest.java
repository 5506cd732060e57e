package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    static final String PAGE = "http://player.example:8080/embed/7?x=1";

    /** The intent MainActivity builds for the "iframe" target. */
    static WebActivity start(Class<? extends WebActivity> type, String url, String referer, String origin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("url", url);
        intent.putExtra("title", "Channel 7");
        intent.putExtra("useragent", "TestAgent/2.0");
        intent.putExtra("referer", referer);
        intent.putExtra("cookie", "sid=abc; lang=en");
        intent.putExtra("origin", origin);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView webView(WebActivity activity) {
        return (WebView) activity.contentView;
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void loadsTheUrlWithRefererOriginCookieAndUserAgent() {
        WebView view = webView(start(WebActivity.class, PAGE, "https://site.example/list", "https://site.example"));
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        Map<String, String> expected = new HashMap<>();
        expected.put("Referer", "https://site.example/list");
        expected.put("Origin", "https://site.example");
        assertEquals(expected, shadowOf(view).getLastAdditionalHttpHeaders());
        assertEquals("TestAgent/2.0", view.getSettings().getUserAgentString());
        assertEquals("sid=abc; lang=en", CookieManager.getInstance().getCookie(PAGE));
    }

    @Test
    public void navigationRefusesOtherSchemesAndReloadsWebLinksWithTheLeftPageAsReferer() {
        WebView view = webView(start(WebActivity.class, PAGE, "", ""));
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://scan#Intent;end")));
        assertEquals("الرابط غير مدعوم داخل WebView", ShadowToast.getTextOfLatestToast());
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(view, request("https://next.example/watch")));
        assertEquals("https://next.example/watch", shadowOf(view).getLastLoadedUrl());
        assertEquals(PAGE, shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("http://player.example:8080", shadowOf(view).getLastAdditionalHttpHeaders().get("Origin"));
    }

    @Test
    public void aFinishedPageShowsTheContentAndAFailingOneTheError() {
        WebActivity activity = start(WebActivity.class, PAGE, "", "");
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, PAGE, null);
        client.onPageFinished(view, PAGE);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(View.VISIBLE, activity.contentView.getVisibility());
        assertEquals(View.GONE, activity.errorView.getVisibility());

        client.onReceivedError(view, request(PAGE), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(View.GONE, activity.contentView.getVisibility());
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
    }
}
