/*
 * Shows the loaded interstitial for a server switch, mutes the stream while it is up and restores
 * it afterward. show takes the ad from AdManager. Callback then reports to the activity and asks
 * AdManager for the next ad.
 */
package app.bridge;

import com.fx.player.media.AdManager;
import com.fx.player.media.Media3PlayerActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The interstitial of a server switch in Media3PlayerActivity. It shows only when ads are on and
 * an ad is loaded; otherwise the stream just plays. While the ad is up the stream is muted.
 */
public final class InterstitialAds {
    private InterstitialAds() {
    }

    public static void show(Media3PlayerActivity activity, int streamNumber, InterstitialRequest request) {
        AdManager adManager = AdManager.getInstance();
        InterstitialAd ad = adManager.interstitialAd;
        // In every skipped case nothing has been muted, so playback simply goes on. A finishing
        // activity gets no ad.
        if (!adManager.adsEnabled || ad == null || activity.isFinishing()) return;
        // The ad is taken from the manager before it is shown, so the same ad is never shown
        // twice.
        adManager.interstitialAd = null;
        ad.setFullScreenContentCallback(new Callback(adManager, request));
        ad.show(activity);
    }

    private static final class Callback extends FullScreenContentCallback {
        private final AdManager adManager;
        private final InterstitialRequest request;

        Callback(AdManager adManager, InterstitialRequest request) {
            this.adManager = adManager;
            this.request = request;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            request.activity.mutePlaybackForInterstitial(request.streamNumber);
            // Records that this server number has had its ad.
            request.activity.adShownForServer.put(request.streamNumber, true);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            finish();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            // A failed show still restores playback and loads the next ad, exactly as a dismissal
            // does.
            finish();
        }

        /** Restores the sound and loads the ad for the next switch. */
        private void finish() {
            request.activity.restorePlaybackAfterInterstitial(request.streamNumber);
            adManager.loadInterstitial(request.activity);
        }
    }
}
