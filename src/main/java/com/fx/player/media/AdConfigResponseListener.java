/*
 * Handles a successful ads-config response. It stores the unit id, settles the config through
 * AdManager.onConfigResult, and, when ads are on, starts the first interstitial load using the
 * Context passed as arg.
 */
package com.fx.player.media;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Kind 13: the ads-config response, {"ads_enabled": bool, "interstitial_unit_id": "..."}.
 */
public final class AdConfigResponseListener implements Response.Listener<JSONObject> {
    public final int kind;
    public final Object target;
    public final Object arg;

    public AdConfigResponseListener(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void onResponse(JSONObject response) {
        switch (kind) {
            default:
                AdManager adManager = (AdManager) target;
                // A missing unit id keeps the current one.
                adManager.interstitialUnitId = response.optString("interstitial_unit_id", adManager.interstitialUnitId);
                // A missing ads_enabled counts as off.
                adManager.onConfigResult(response.optBoolean("ads_enabled", false));
                // Checked only after onConfigResult has stored the flag, because loadInterstitial
                // does nothing while ads are off.
                if (adManager.adsEnabled) {
                    adManager.loadInterstitial((Context) arg);
                }
                return;
        }
    }
}
