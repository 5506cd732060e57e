package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fx.player.media.WebActivity;

import java.io.ByteArrayInputStream;

/**
 * One client serves three owners, and mode decides both the behaviour and the owner's type: 0 is a
 * WebActivity, 1 is a ConsentForm, 2 is a WebViewHolder. Only mode 0 casts its owner, so a
 * mismatch there throws ClassCastException; modes 1 and 2 never use the owner.
 */
public final class WebViewEventClient extends WebViewClient {

    public final Object owner;
    public final int mode;

    public WebViewEventClient(Object owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (mode) {
            case 0: {
                // A null request or empty URL skips the matching and falls through to the default
                // handling.
                String rawUrl = "";
                if (request != null && request.getUrl() != null) {
                    rawUrl = request.getUrl().toString();
                }

                // إعلانات عامة: نقوم بإرجاع استجابة فارغة بدلاً من إلغاء الاتصال
                if (!TextUtils.isEmpty(rawUrl)) {
                    String lowerUrl = rawUrl.toLowerCase();
                    String[] blockedPatterns = {"doubleclick", "googlesyndication", "googleadservices", "googleads",
                            "adservice", "adserver", "adsterra", "popads", "popcash", "onclicka", "propellerads",
                            "exoclick", "trafficjunky", "juicyads", "/vast", "vast.xml", "prebid", "imasdk",
                            "banner-ad", "/ads/"};
                    for (int i = 0; i < blockedPatterns.length; i++) {
                        if (lowerUrl.contains(blockedPatterns[i])) {
                            // The first matching pattern ends the loop, and each match builds a
                            // fresh empty stream.
                            return new WebResourceResponse(
                                    "text/plain",
                                    "UTF-8",
                                    new ByteArrayInputStream(new byte[0])
                            );
                        }
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Object owner = this.owner;
        switch (mode) {
            case 0: {
                // Mode 0 always returns true, so the WebView never navigates by itself: the URL is
                // either loaded here with headers or rejected with a toast.
                Uri uri = (request != null) ? request.getUrl() : null;
                if (uri != null) {
                    String url = uri.toString();
                    // A URL loads only if it is non-empty and starts with javascript: or
                    // about:blank, or passes isAllowedNavigationUrl. For example, "about:blank"
                    // loads, while a disallowed https link shows the toast.
                    if (TextUtils.isEmpty(url)
                            || (!url.startsWith("javascript:") && !url.startsWith("about:blank")
                                    && !WebActivity.isAllowedNavigationUrl(url))) {
                        Toast.makeText((WebActivity) owner, "الرابط غير مدعوم داخل WebView", Toast.LENGTH_SHORT).show();
                    } else {
                        WebActivity webActivity = (WebActivity) owner;
                        String referer;
                        // The referer is the page currently shown, otherwise the last stored URL.
                        // It is saved first because the origin and the headers are both derived
                        // from currentUrl.
                        if (!TextUtils.isEmpty(view.getUrl())) {
                            referer = view.getUrl();
                        } else {
                            referer = webActivity.currentUrl;
                        }
                        webActivity.currentUrl = referer;
                        webActivity.currentOrigin = WebActivity.originOf(webActivity.currentUrl);

                        view.loadUrl(url, webActivity.buildHeaders(webActivity.currentUrl, webActivity.currentOrigin));
                    }
                }
                return true;
            }
            case 1: {
                String url = request.getUrl().toString();
                if (url == null) {
                    return false;
                }
                if (!url.startsWith("consent://")) {
                    return false;
                }
                return true;
            }
            default:
                return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (mode) {
            case 1: {
                if (url == null) {
                    return false;
                }
                if (!url.startsWith("consent://")) {
                    return false;
                }
                return true;
            }
            default:
                return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        switch (mode) {
            // Mode 1 returns here without calling the default handler, whatever the URL.
            case 1: {
                if (url == null) {
                    return;
                }
                if (!url.startsWith("consent://")) {
                    return;
                }
                return;
            }
            default:
                super.onLoadResource(view, url);
                return;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (mode) {
            case 0: {
                super.onPageFinished(view, url);
                // Only a non-empty URL updates the stored URL and origin.
                if (!TextUtils.isEmpty(url)) {
                    WebActivity webActivity = (WebActivity) this.owner;
                    webActivity.currentUrl = url;
                    webActivity.currentOrigin = WebActivity.originOf(webActivity.currentUrl);
                }
                WebActivity webActivity = (WebActivity) this.owner;
                // The spinner hides even when the URL was empty.
                webActivity.loadingView.setVisibility(View.GONE);

                // After each finished load, the script turns window.open, alert, confirm and
                // prompt into no-ops. It cancels clicks on target=_blank links, or on hrefs
                // matching pop, adsterra or onclick, unless they point at .m3u8, .mp4 or .mpd
                // media. It also removes elements matching the ad and popup selectors unless they
                // are a video or sit inside one, and errors in the script or the call are
                // swallowed.
                if (view != null) {
                    try {
                        view.evaluateJavascript(
                                "(function(){" +
                                        "try{" +
                                        "window.open=function(){return null;};" +
                                        "window.alert=function(){};" +
                                        "window.confirm=function(){return false;};" +
                                        "window.prompt=function(){return null;};" +

                                        "document.addEventListener('click',function(e){" +
                                        "var n=e.target;while(n&&n!==document){" +
                                        "var h=(n.getAttribute&&n.getAttribute('href'))||'';" +
                                        "var t=(n.getAttribute&&n.getAttribute('target'))||'';" +
                                        "if(t==='_blank'||/pop|adsterra|onclick/i.test(h)){" +
                                        "if(!/\\.(m3u8|mp4|mpd)(\\?|$)/i.test(h)){" +
                                        "e.preventDefault();e.stopImmediatePropagation();return false;}}" +
                                        "n=n.parentNode;}},true);" +

                                        "var q=['[id*=\\\"ad-\\\"]','[id^=\\\"ad_\\\"]','[class*=\\\"popup\\\"]','[class*=\\\"popunder\\\"]','[class*=\\\"overlay-ad\\\"]','iframe[src*=\\\"doubleclick\\\"]','iframe[src*=\\\"googleads\\\"]','iframe[src*=\\\"adsterra\\\"]','a[target=\\\"_blank\\\"][onclick]'];" +
                                        "q.forEach(function(s){document.querySelectorAll(s).forEach(function(x){if(!x.closest('video')&&!x.matches('video'))x.remove();});});" +

                                        "}catch(e){}" +
                                        "return true;" +
                                        "})()",
                                null
                        );
                    } catch (Throwable ignored) { }
                }
                return;
            }
            case 1: {
                // Mode 1 skips the default handling entirely.
                return;
            }
            default:
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (mode) {
            case 0: {
                super.onPageStarted(view, url, favicon);
                // Only a non-empty starting URL replaces the stored URL and origin.
                if (!TextUtils.isEmpty(url)) {
                    WebActivity webActivity = (WebActivity) this.owner;
                    webActivity.currentUrl = url;
                    webActivity.currentOrigin = WebActivity.originOf(webActivity.currentUrl);
                }
                // A new load resets the views: error hidden, content and spinner shown.
                WebActivity webActivity = (WebActivity) owner;
                webActivity.errorView.setVisibility(View.GONE);
                webActivity.contentView.setVisibility(View.VISIBLE);
                webActivity.loadingView.setVisibility(View.VISIBLE);
                return;
            }
            default:
                super.onPageStarted(view, url, favicon);
                return;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (mode) {
            case 0:
                super.onReceivedError(view, request, error);
                // Only main-frame failures switch to the error view; failed subresources such as
                // images leave the page showing.
                if (request != null && request.isForMainFrame()) {
                    WebActivity webActivity = (WebActivity) owner;
                    webActivity.loadingView.setVisibility(View.GONE);
                    webActivity.contentView.setVisibility(View.GONE);
                    webActivity.errorView.setVisibility(View.VISIBLE);
                }
                return;
            default:
                super.onReceivedError(view, request, error);
                return;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        switch (mode) {
            // Mode 1 swallows this error callback without calling the default handler.
            case 1: {
                return;
            }
            default:
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (mode) {
            case 2: {
                detail.toString();
                String.valueOf(view);

                // The WebView cannot be used once its renderer is gone, so it is destroyed here,
                // and callers must not use it afterwards.
                view.destroy();

                // true = we handled it; keeps the host process alive.
                return true;
            }
            default:
                // Other modes return the default result, false, which lets the system end the app
                // process.
                return super.onRenderProcessGone(view, detail);
        }
    }
}
