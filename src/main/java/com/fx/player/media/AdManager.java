/*
 * A process-wide singleton that holds the ads config and at most one interstitial. The config
 * arrives once through onConfigResult, which wakes the waiting AdConfigListeners. loadInterstitial
 * then keeps one ad loaded, and adSearchListener hears how each load ends. A shown ad is cleared
 * by its callback, which allows the next load.
 */
package com.fx.player.media;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

import listeners.AdSearchListener;

/**
 * The ads state. configState: 1 not started, 2 loading, 3 known. All members are used on the main
 * thread.
 */
public class AdManager {
    private static AdManager instance;

    public int configState = 1;
    public boolean adsEnabled;
    /**
     * Replaced by the config's interstitial_unit_id when the response contains one.
     */
    public String interstitialUnitId = "ca-app-pub-3940256099942544/1033173712";
    public final ArrayList<AdConfigListener> configListeners = new ArrayList<>();
    public InterstitialAd interstitialAd;
    /**
     * True from the load call until either load callback, so overlapping loads are refused.
     */
    public boolean interstitialLoading;
    /** The gate waiting for the current load, told when it ends. */
    public AdSearchListener adSearchListener;

    /**
     * Synchronized so two threads cannot each create an instance; the fields themselves are not
     * guarded.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Records the config and tells each waiting listener once. */
    public void onConfigResult(boolean enabled) {
        adsEnabled = enabled;
        configState = 3;
        // The loop walks a copy, so a listener that adds or removes listeners during its callback
        // does not disturb it. A listener added during the callback waits for a later result.
        ArrayList<AdConfigListener> listeners = new ArrayList<>(configListeners);
        configListeners.clear();
        for (AdConfigListener listener : listeners) {
            listener.onConfigFetched(enabled);
        }
    }

    /** Loads one interstitial unless one is loaded or loading. */
    public void loadInterstitial(Context context) {
        // For example, while an ad is held the call returns at once; once AdCallback clears the
        // ad, the next call loads a new one.
        if (!adsEnabled || interstitialAd != null || interstitialLoading) return;
        interstitialLoading = true;
        InterstitialAd.load(context, interstitialUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialLoading = false;
                        interstitialAd = ad;
                        // Read when the callback runs, not when the load started, so a gate set
                        // after the load began still hears the outcome.
                        if (adSearchListener != null) {
                            adSearchListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        interstitialLoading = false;
                        // A failed load leaves interstitialAd null, so the next call tries again.
                        if (adSearchListener != null) {
                            adSearchListener.onAdFailedToLoad();
                        }
                    }
                });
    }
}
