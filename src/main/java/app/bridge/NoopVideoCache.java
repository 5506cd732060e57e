/*
 * Caches nothing: release does nothing, and isCached always returns false. Before returning, it
 * reports a miss for the derived key to the dispatcher, logs a message and records a "noop" event.
 */
package app.bridge;

import com.google.android.gms.ads.internal.util.client.zzf;
import com.google.android.gms.ads.internal.util.client.zzo;

public final class NoopVideoCache extends BaseVideoCache {
    public NoopVideoCache(EventDispatcher eventDispatcher) {
        super(eventDispatcher);
    }

    @Override
    public final void release() {
    }

    @Override
    public final boolean isCached(String str) {
        String cacheKey = zzf.zzf(str);
        // The dispatcher reference can be empty, so the miss is reported only when both the
        // dispatcher and the derived key are non-null.
        EventDispatcher eventDispatcher = (EventDispatcher) this.dispatcherRef.get();
        if (eventDispatcher != null && cacheKey != null) {
            eventDispatcher.onCacheMiss(cacheKey, this);
        }
        zzo.zzj("VideoStreamNoopCache is doing nothing.");
        reportEvent(str, cacheKey, "noop", "Noop cache is a noop.");
        return false;
    }
}
