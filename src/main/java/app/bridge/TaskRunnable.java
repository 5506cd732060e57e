/*
 * A periodic VPN check for SecurityWatchdog, run on the watchdog's handler. Each run reads the
 * watchdog's monitoring flag and its weak activity reference, then either stops, closes the
 * activity, or reposts itself. One instance keeps the chain going until it stops or closes the
 * activity.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.Toast;

import com.fx.player.media.R;
import com.fx.player.media.SecurityWatchdog;

/**
 * Kind 14: SecurityWatchdog's check. While monitoring and while the activity lives, a VPN closes
 * the activity with a toast (as AdLoaderActivity does); otherwise the check runs again after
 * CHECK_INTERVAL_MS.
 */
public final class TaskRunnable implements Runnable {
    public static final long CHECK_INTERVAL_MS = 3000L;

    public final Object target;
    public final int kind;

    public TaskRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                SecurityWatchdog watchdog = (SecurityWatchdog) target;
                // A cleared flag ends the chain quietly: nothing is reposted, so checking stops
                // within one interval.
                if (!watchdog.monitoring) {
                    return;
                }
                Activity activity = watchdog.activityRef.get();
                // An activity that is gone or closing also ends monitoring through the watchdog,
                // so it is not checked again.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    watchdog.stopMonitoring();
                    return;
                }
                if (isVpnActive(activity)) {
                    Toast.makeText(activity, "الرجاء إيقاف الـ VPN للمتابعة", Toast.LENGTH_LONG).show();
                    // Nothing is reposted after finishing, so the chain ends with the activity.
                    activity.finish();
                    return;
                }
                // The same instance is reposted, so target and kind carry over to the next check.
                watchdog.handler.postDelayed(this, CHECK_INTERVAL_MS);
                return;
            }
        }
    }

    private static boolean isVpnActive(Context context) {
        // Only the active default network is checked. With no active network, or no capabilities
        // for it, the result is false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
            return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        return false;
    }
}
