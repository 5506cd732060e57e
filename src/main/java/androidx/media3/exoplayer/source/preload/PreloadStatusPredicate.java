/*
 * Adapts two static status tests of DefaultPreloadManager.SourcePreloadControl to ObjectPredicate,
 * with one class for both.
 */
package androidx.media3.exoplayer.source.preload;

import app.bridge.ObjectPredicate;

/**
 * kind selects the test: 0 calls SourcePreloadControl.b and any other value calls c. The argument
 * must be a DefaultPreloadManager.Status.
 */
public final class PreloadStatusPredicate implements ObjectPredicate {
    public final int kind;

    public PreloadStatusPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean apply(Object obj) {
        // The cast comes before the switch, so an argument of another type throws
        // ClassCastException whatever the kind.
        DefaultPreloadManager.Status status = (DefaultPreloadManager.Status) obj;
        switch (this.kind) {
            case 0:
                return DefaultPreloadManager.SourcePreloadControl.b(status);
            default:
                return DefaultPreloadManager.SourcePreloadControl.c(status);
        }
    }
}
