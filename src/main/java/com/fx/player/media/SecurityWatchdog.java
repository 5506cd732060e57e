/*
 * Runs monitorTask on the main-thread Handler between startMonitoring and stopMonitoring. The
 * monitoring flag makes a repeated start a no-op. Any copy of the task already queued is removed
 * before a post, and the activity is held through a WeakReference so the watchdog does not keep it
 * alive.
 */
package com.fx.player.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import app.bridge.TaskRunnable;

public class SecurityWatchdog {
    public boolean monitoring;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable monitorTask = new TaskRunnable(this, 14);
    public final WeakReference<Activity> activityRef;

    public SecurityWatchdog(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void startMonitoring() {
        if (this.monitoring) {
            return;
        }
        this.monitoring = true;
        this.handler.removeCallbacks(this.monitorTask);
        this.handler.post(this.monitorTask);
    }

    public void stopMonitoring() {
        // Clearing the flag lets a later startMonitoring post the task again.
        this.monitoring = false;
        this.handler.removeCallbacks(this.monitorTask);
    }
}
