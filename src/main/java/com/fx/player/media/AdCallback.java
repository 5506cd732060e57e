/*
 * The full-screen callback for one shown interstitial, linking the shared AdManager to the waiting
 * AdLoaderActivity. Showing, dismissal and failure all clear the manager's ad. Dismissal and
 * failure also start a new load and then run the task, which ends the gate's ad step.
 */
package com.fx.player.media;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import callbacks.CallbackTask;

/**
 * The shown interstitial's callback. An ad is shown once, so the manager drops it as soon as it
 * shows or fails; when it is closed or cannot show, the next one is preloaded and the task runs.
 */
public final class AdCallback extends FullScreenContentCallback {
    public final AdManager adManager;
    public final CallbackTask task;
    public final AdLoaderActivity activity;

    public AdCallback(AdManager adManager, CallbackTask task, AdLoaderActivity activity) {
        this.adManager = adManager;
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        adManager.interstitialAd = null;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Cleared before loadInterstitial is called, because that method returns at once while an
        // ad is still held.
        adManager.interstitialAd = null;
        adManager.loadInterstitial(activity);
        // Runs after the preload has started, so a load is already under way when the gate moves
        // on.
        task.run();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        adManager.interstitialAd = null;
        adManager.loadInterstitial(activity);
        task.run();
    }
}
