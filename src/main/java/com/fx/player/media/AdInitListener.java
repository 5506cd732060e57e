/*
 * An empty completion listener for the mobile ads SDK start. Its status is ignored, and no step
 * waits on it.
 */
package com.fx.player.media;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Nothing waits for the ads SDK's start. */
public class AdInitListener implements OnInitializationCompleteListener {
    @Override
    public void onInitializationComplete(InitializationStatus status) {
    }
}
