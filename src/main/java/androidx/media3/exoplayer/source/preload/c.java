package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.source.MediaPeriod;

/**
 * Runs one of two PreloadMediaPeriodCallback helpers on the stored period: f of 0 calls b and any
 * other value calls a. The callback, period and selector are all fixed at construction.
 */
public final class c implements Runnable {
    public final int f;
    public final PreloadMediaSource.PreloadMediaPeriodCallback l;
    public final MediaPeriod m;

    public c(PreloadMediaSource.PreloadMediaPeriodCallback preloadMediaPeriodCallback, MediaPeriod mediaPeriod, int i) {
        this.f = i;
        this.l = preloadMediaPeriodCallback;
        this.m = mediaPeriod;
    }

    @Override
    public final void run() {
        switch (this.f) {
            case 0:
                PreloadMediaSource.PreloadMediaPeriodCallback.b(this.l, this.m);
                return;
            default:
                PreloadMediaSource.PreloadMediaPeriodCallback.a(this.l, this.m);
                return;
        }
    }
}
