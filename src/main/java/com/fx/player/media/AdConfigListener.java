/*
 * The callback for code waiting on the ads config; AdManager calls it with the resolved flag.
 */
package com.fx.player.media;

/** Told once when the ads config is known. */
public interface AdConfigListener {
    void onConfigFetched(boolean adsEnabled);
}
