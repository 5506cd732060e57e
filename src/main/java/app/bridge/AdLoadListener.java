/*
 * Records the end of one interstitial ad load for the key it was built with. Both callbacks drop
 * adKey from InterstitialAdCache.loadingKeys, and a successful load also stores the ad in
 * loadedAds under that key. Each change is made while holding the cache's shared lock.
 */
package app.bridge;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Objects;

public final class AdLoadListener extends InterstitialAdLoadCallback {
    public final String adKey;

    public AdLoadListener(String adKey, int i) {
        super();
        this.adKey = adKey;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        synchronized (InterstitialAdCache.lock) {
            InterstitialAdCache.loadingKeys.remove(adKey);
        }

        Objects.toString(loadAdError);
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAd) {
        synchronized (InterstitialAdCache.lock) {
            InterstitialAdCache.loadingKeys.remove(adKey);
            InterstitialAdCache.loadedAds.put(adKey, interstitialAd);
        }
    }
}
