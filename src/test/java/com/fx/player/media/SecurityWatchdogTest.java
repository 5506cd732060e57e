/*
 * Runs SecurityWatchdog against a plain activity: ten seconds of looper time without a VPN leave
 * it open. Then the shadowed active network gains the VPN transport, and one more
 * TaskRunnable.CHECK_INTERVAL_MS of looper time must finish the activity and show the expected
 * toast. The watchdog therefore checks repeatedly on the main looper, not only when monitoring
 * starts.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.bridge.TaskRunnable;

@RunWith(RobolectricTestRunner.class)
public class SecurityWatchdogTest {

    @Test
    public void aVpnThatComesUpWhileMonitoringClosesTheActivityAtTheNextCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SecurityWatchdog watchdog = new SecurityWatchdog(activity);
        watchdog.startMonitoring();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(activity.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        // One interval is enough, so the first check after the change must see the VPN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TaskRunnable.CHECK_INTERVAL_MS));
        assertTrue(activity.isFinishing());
        assertEquals("الرجاء إيقاف الـ VPN للمتابعة", ShadowToast.getTextOfLatestToast());
    }
}
