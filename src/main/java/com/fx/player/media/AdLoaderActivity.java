/*
 * Holds back a target intent until two flags are true: the media URL is ready, and the ad step is
 * done or skipped. onCreate starts both paths at once. URLs marked X-TOD are resolved on a
 * background thread. The shared AdManager config is used right away if it is already present, or
 * else this activity waits for it as a listener. launchTargetIfReady is where the two paths meet:
 * it starts the target and closes this screen. The screen also closes whenever a VPN transport is
 * active.
 */
package com.fx.player.media;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.CallbackTask;
import listeners.AdSearchListener;
import tasks.UrlResolver;

public class AdLoaderActivity extends AppCompatActivity implements AdConfigListener {

    private static final String TAG = "AdLoader_DEBUG";
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * urlReady and adSkipped both start false, and launchTargetIfReady needs both of them to be
     * true.
     */
    public Intent targetIntent;
    public boolean urlReady = false;
    public boolean adSkipped = false;

    public Handler handler;
    /**
     * Posted on each resume and removed on pause and destroy, so it only runs while the screen is
     * in the foreground.
     */
    public DelayedAction timeoutTask;
    public boolean finished = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558430);
        Log.d(TAG, "AdLoaderActivity onCreate: Activity started.");

        // This check comes first, so when the screen closes at once no resolver thread is started
        // and no listener is registered.
        if (isVpnActive()) {
            Toast.makeText(this, "الرجاء إيقاف الـ VPN للمتابعة", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The intent to open afterwards arrives as the Parcelable extra "finalIntent". Without it
        // there is nothing to launch, so the screen closes.
        targetIntent = getIntent().getParcelableExtra("finalIntent");
        if (targetIntent == null) {
            finish();
            return;
        }

        String url = targetIntent.getStringExtra("mediaFileUrlOrPath");
        // Only URLs containing X-TOD need resolving. Any other URL, including a null one, counts
        // as ready at once.
        if (url != null && url.contains("X-TOD")) {
            Log.d(TAG, "X-TOD URL detected. Starting resolving process.");
            new Thread(new UrlResolver(10, this, url)).start();
        } else {
            Log.d(TAG, "Normal URL detected. URL is already resolved.");
            urlReady = true;
        }

        Log.d(TAG, "Starting AdManager config fetch...");
        AdManager adManager = AdManager.getInstance();
        // State 3 means the config has already arrived, so the callback runs synchronously here.
        // Otherwise this activity is queued in configListeners, and onDestroy removes it again.
        if (adManager.configState == 3) {
            onConfigFetched(adManager.adsEnabled);
        } else {
            adManager.configListeners.add(this);
        }

        handler = new Handler(Looper.getMainLooper());
        timeoutTask = new DelayedAction(this, 0);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clearing uiHandler drops the pending 5000 ms action. Detaching the listeners stops
        // AdManager from calling back into a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        AdManager.getInstance().adSearchListener = null;
        AdManager.getInstance().configListeners.remove(this);
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }


    /**
     * Returns true only when there is an active network and its capabilities include a VPN
     * transport. With no active network or no capabilities, it returns false.
     */
    public final boolean isVpnActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isVpnActive()) {
            Toast.makeText(this, "الرجاء إيقاف الـ VPN للمتابعة", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (handler != null) {
            handler.post(timeoutTask);
        }
    }

    public final void onConfigFetched(boolean adsEnabled) {
        Log.d(TAG, "onConfigFetched. Ads enabled: " + adsEnabled);
        // The config can arrive after the user has left. Ignoring it then keeps a finishing
        // activity from launching the target.
        if (isFinishing() || isDestroyed()) return;

        // With ads disabled the ad step counts as done, so the target opens as soon as the URL is
        // ready.
        if (!adsEnabled) {
            adSkipped = true;
            launchTargetIfReady();
            return;
        }

        if (AdManager.getInstance().interstitialAd != null) {
            showInterstitial();
        } else {
            // No interstitial is loaded yet. A DelayedAction with code 1 is scheduled for 5000 ms
            // later, and an AdSearchListener is placed on AdManager.
            uiHandler.postDelayed(new DelayedAction(this, 1), 5000);
            AdManager.getInstance().adSearchListener = new AdSearchListener(this);
        }
    }

    /**
     * The finished flag makes every call after the first a no-op. The first call drops all pending
     * uiHandler callbacks and the AdManager listener.
     */
    public final synchronized void cancelAdTimeout() {
        if (finished) return;
        finished = true;
        uiHandler.removeCallbacksAndMessages(null);
        AdManager.getInstance().adSearchListener = null;
    }

    public final void showInterstitial() {
        AdManager adManager = AdManager.getInstance();
        CallbackTask callbackTask = new CallbackTask(14, this);
        // Checked again here, and the skip path is taken when ads are off or no ad is held.
        if (!adManager.adsEnabled || adManager.interstitialAd == null) {
            adSkipped = true;
            launchTargetIfReady();
            return;
        }
        // The callback is attached before show(), so the full-screen events of this display reach
        // AdCallback.
        adManager.interstitialAd.setFullScreenContentCallback(new AdCallback(adManager, callbackTask, this));
        adManager.interstitialAd.show(this);
    }

    /**
     * Synchronized because it is reached from more than one path. Example: the URL is resolved but
     * the ad is still showing, so adSkipped is false and nothing happens. Once both flags are
     * true, the target starts (if not null) and this screen finishes.
     */
    public final synchronized void launchTargetIfReady() {
        if (urlReady && adSkipped) {
            if (targetIntent != null) {
                startActivity(targetIntent);
            }
            finish();
        }
    }
}
