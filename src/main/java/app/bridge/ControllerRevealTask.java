/*
 * A Runnable that reveals the player view when no first frame arrives. It checks a generation
 * stamp, so a task that outlives its player does nothing.
 */
package app.bridge;

import com.fx.player.media.Media3Helper;

/**
 * Kind 0: posted by PlayerEventListener 450 ms after STATE_READY. If its player is still the
 * current one and the initial loader is still up (no frame came, e.g. audio only), the player is
 * revealed as if the first frame had been rendered.
 */
public final class ControllerRevealTask implements Runnable {
    public final Object target;
    public final int generation;
    public final int kind;

    public ControllerRevealTask(Object target, int generation, int kind) {
        this.target = target;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                Media3Helper helper = ((PlayerEventListener) target).helper;
                // generation is the value the task was given when posted. A different
                // helper.playerGeneration means another player is current, so the task stops here.
                if (generation != helper.playerGeneration || !helper.shouldShowInitialLoader()) {
                    return;
                }
                helper.markFirstFrameRendered();
                helper.showPlayerViewAndHideLoading();
                helper.keepTopOverlayAbovePlayer();
                return;
            }
        }
    }
}
