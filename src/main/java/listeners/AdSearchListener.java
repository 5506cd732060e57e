package listeners;

import com.fx.player.media.AdLoaderActivity;

/**
 * Ads role: AdManager tells the waiting gate how its interstitial load ended.
 */
public final class AdSearchListener {
    public final Object target;

    public AdSearchListener(Object target) {
        this.target = target;
    }

    /** The ad arrived while the gate waited: stop the wait and show it. */
    public void onAdLoaded() {
        AdLoaderActivity activity = (AdLoaderActivity) target;
        if (!activity.finished) {
            activity.cancelAdTimeout();
            activity.showInterstitial();
        }
    }

    /** No ad will come: stop the wait and go on without one. */
    public void onAdFailedToLoad() {
        AdLoaderActivity activity = (AdLoaderActivity) target;
        if (!activity.finished) {
            activity.cancelAdTimeout();
            activity.adSkipped = true;
            activity.launchTargetIfReady();
        }
    }
}
