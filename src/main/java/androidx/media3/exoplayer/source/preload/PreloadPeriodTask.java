/*
 * Wraps a call of a static PreloadMediaPeriodCallback helper on one MediaPeriod in a Runnable, so
 * the call can be handed to anything that runs Runnables and made later.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.source.MediaPeriod;

/**
 * Runs one of two PreloadMediaPeriodCallback helpers on the stored period: kind 0 calls b and any other
 * value calls a. The callback, period and kind are all fixed at construction.
 */
public final class PreloadPeriodTask implements Runnable {
    public final int kind;
    public final PreloadMediaSource.PreloadMediaPeriodCallback callback;
    public final MediaPeriod mediaPeriod;

    public PreloadPeriodTask(PreloadMediaSource.PreloadMediaPeriodCallback callback, MediaPeriod mediaPeriod, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.mediaPeriod = mediaPeriod;
    }

    @Override
    public final void run() {
        // The helpers get the callback and period exactly as given at construction. The task holds
        // no other state, so running it twice makes the same call twice.
        switch (this.kind) {
            case 0:
                PreloadMediaSource.PreloadMediaPeriodCallback.b(this.callback, this.mediaPeriod);
                return;
            default:
                PreloadMediaSource.PreloadMediaPeriodCallback.a(this.callback, this.mediaPeriod);
                return;
        }
    }
}
