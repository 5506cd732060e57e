package androidx.media3.exoplayer.source.preload;

import app.bridge.ObjectPredicate;

/**
 * f selects the test: 0 calls SourcePreloadControl.b and any other value calls c. The argument
 * must be a DefaultPreloadManager.Status.
 */
public final class a implements ObjectPredicate {
    public final int f;

    public a(int i) {
        this.f = i;
    }

    @Override
    public final boolean apply(Object obj) {
        int i = this.f;
        DefaultPreloadManager.Status status = (DefaultPreloadManager.Status) obj;
        switch (i) {
            case 0:
                return DefaultPreloadManager.SourcePreloadControl.b(status);
            default:
                return DefaultPreloadManager.SourcePreloadControl.c(status);
        }
    }
}
