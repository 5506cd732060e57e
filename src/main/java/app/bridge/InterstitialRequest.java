/*
 * A mutable holder the caller fills before InterstitialAds.show; the callback later reads activity
 * and streamNumber from it.
 */
package app.bridge;

import com.fx.player.media.Media3PlayerActivity;

/** The server switch an interstitial is shown for; streamNumber is the 1-based server. */
public final class InterstitialRequest {
    public Media3PlayerActivity activity;
    public int serverIndex;
    public int streamNumber;
}
