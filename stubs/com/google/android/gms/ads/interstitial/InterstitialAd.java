// Stand-in for the Google Mobile Ads SDK (not rebuilt): no ad is served. A load fails with "No fill"
// on the main thread, unless a test's own call queued an ad with serveNextLoad. show() reports the ad
// as shown; the test closes it with dismiss().
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static InterstitialAd nextAd;
    private FullScreenContentCallback callback;
    public Activity shownIn;

    /** For tests only: the next load succeeds with this ad. */
    public static void serveNextLoad(InterstitialAd ad) {
        nextAd = ad;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAd ad = nextAd;
            nextAd = null;
            if (ad != null) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        shownIn = activity;
        if (callback != null) callback.onAdShowedFullScreenContent();
    }

    /** The user closes the ad. */
    public void dismiss() {
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
