/*
 * One listener serves two screens. For an AdLoaderActivity it ends the gate's ad wait when
 * AdManager reports that the interstitial loaded or failed. For a DeviceVideosActivity it passes
 * every typed or submitted query to the video list's filter.
 */
package listeners;

import androidx.appcompat.widget.SearchView;

import com.fx.player.media.AdLoaderActivity;
import com.fx.player.media.DeviceVideosActivity;

/**
 * Two roles, by target. Ads (an AdLoaderActivity): AdManager tells the waiting gate how its
 * interstitial load ended. Search (a DeviceVideosActivity): the query filters the videos by name.
 */
public final class AdSearchListener implements SearchView.OnQueryTextListener {
    /**
     * The target is cast to the role's class on each call, so a callback meant for the other role
     * throws ClassCastException.
     */
    public final Object target;

    public AdSearchListener(Object target) {
        this.target = target;
    }

    /** The ad arrived while the gate waited: stop the wait and show it. */
    public void onAdLoaded() {
        AdLoaderActivity activity = (AdLoaderActivity) target;
        // A gate that has already finished ignores load results that arrive afterwards.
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
            // adSkipped is set first so that launchTargetIfReady, called next, sees it.
            activity.adSkipped = true;
            activity.launchTargetIfReady();
        }
    }

    /** Returns false so that the search view hides the keyboard. */
    @Override
    public boolean onQueryTextSubmit(String query) {
        filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter(newText);
        // Returning true tells the SearchView that the listener has handled the change.
        return true;
    }

    private void filter(String query) {
        // There is no adapter while the permission is pending or when the device has no videos.
        DeviceVideosActivity activity = (DeviceVideosActivity) target;
        if (activity.adapter != null) {
            activity.adapter.filter(query);
        }
    }
}
