/*
 * A posted runnable for AdLoaderActivity's two timed steps; kind chooses between the resume check
 * and the ad-wait timeout.
 */
package com.fx.player.media;

/**
 * Kind 0: runs on each resume and launches the target if both flags are already set. Kind 1: the
 * 5000 ms ad wait ran out, so the ad step counts as skipped.
 */
public final class DelayedAction implements Runnable {
    public final AdLoaderActivity activity;
    public final int kind;

    public DelayedAction(AdLoaderActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // After an ad both onResume and AdCallback arrive; the launch has no done flag, so
                // a finishing gate must not launch again.
                if (!activity.isFinishing()) {
                    activity.launchTargetIfReady();
                }
                return;
            default:
                // Skipped once the gate is finished, so a timeout posted earlier cannot launch a
                // second time.
                if (!activity.finished) {
                    activity.cancelAdTimeout();
                    activity.adSkipped = true;
                    // With adSkipped set, the launch waits only on the gate's other flag.
                    activity.launchTargetIfReady();
                }
                return;
        }
    }
}
