/*
 * Relays load and discard events from a media source to eventDispatcher's handler, but only for
 * periods that belong to windowInfo. Each callback maps the period id through resolveWindow. When
 * that yields a pair, the callback posts a runnable carrying this forwarder, the pair and the
 * event data; otherwise the event is dropped.
 */
package app.bridge;

import android.util.Pair;

import java.io.IOException;

public final class MediaSourceEventForwarder implements MediaSourceEventListener, SourceEventHook {

    public final EventDispatcherHost eventDispatcher;

    public final WindowInfo windowInfo;

    public MediaSourceEventForwarder(EventDispatcherHost eventDispatcher, WindowInfo windowInfo) {
        this.eventDispatcher = eventDispatcher;
        this.windowInfo = windowInfo;
    }

    @Override
    public final void onLoadStarted(int windowIndex, PeriodKey mediaPeriodId, LoadEventDetails loadEventInfo, LoadDataInfo mediaLoadData) {
        // The incoming windowIndex is not used; the pair from resolveWindow carries
        // windowInfo.firstWindowIndex instead.
        Pair resolved = resolveWindow(mediaPeriodId);
        if (resolved != null) {
            HandlerPoster poster = (HandlerPoster) eventDispatcher.handler;
            // Started, completed and format-changed events all use LoadEventRunnable and differ
            // only in its final argument: 0, 2 and 1.
            poster.post(new LoadEventRunnable(this, resolved, loadEventInfo, mediaLoadData, 0));
        }
    }

    @Override
    public final void onLoadError(int windowIndex, PeriodKey mediaPeriodId, LoadEventDetails loadEventInfo, LoadDataInfo mediaLoadData, IOException error, boolean wasCanceled) {
        Pair resolved = resolveWindow(mediaPeriodId);
        if (resolved != null) {
            HandlerPoster poster = (HandlerPoster) eventDispatcher.handler;
            poster.post(new LoadErrorRunnable(this, resolved, loadEventInfo, mediaLoadData, error, wasCanceled));
        }
    }

    @Override
    public final void onLoadCompleted(int windowIndex, PeriodKey mediaPeriodId, LoadEventDetails loadEventInfo, LoadDataInfo mediaLoadData) {
        Pair resolved = resolveWindow(mediaPeriodId);
        if (resolved != null) {
            HandlerPoster poster = (HandlerPoster) eventDispatcher.handler;
            poster.post(new LoadEventRunnable(this, resolved, loadEventInfo, mediaLoadData, 2));
        }
    }

    @Override
    public final void onUpstreamDiscarded(int windowIndex, PeriodKey mediaPeriodId, LoadDataInfo mediaLoadData) {
        Pair resolved = resolveWindow(mediaPeriodId);
        if (resolved != null) {
            HandlerPoster poster = (HandlerPoster) eventDispatcher.handler;
            poster.post(new DiscardRunnable(this, resolved, mediaLoadData, 20));
        }
    }

    @Override
    public final void onDownstreamFormatChanged(int windowIndex, PeriodKey mediaPeriodId, LoadEventDetails loadEventInfo, LoadDataInfo mediaLoadData) {
        Pair resolved = resolveWindow(mediaPeriodId);
        if (resolved != null) {
            HandlerPoster poster = (HandlerPoster) eventDispatcher.handler;
            poster.post(new LoadEventRunnable(this, resolved, loadEventInfo, mediaLoadData, 1));
        }
    }

    /**
     * Returns a pair of firstWindowIndex and a period id, or null. A null id passes through as a
     * pair of firstWindowIndex and null. A non-null id is kept only if an entry in activePeriodIds
     * has the same windowSequenceNumber; it is then copied with its periodUid replaced by the pair
     * of info.uid and the original periodUid. Example: if the active ids have sequence numbers 4
     * and 7, an id with 7 resolves and an id with 5 returns null.
     */
    public final Pair resolveWindow(PeriodKey mediaPeriodId) {
        boolean found = false;
        WindowInfo info = windowInfo;
        PeriodKey resolvedId = null;
        if (mediaPeriodId != null) {
            int i = 0;
            // Entries are matched by windowSequenceNumber alone; the periodUid of the listed entry
            // is never compared.
            for (; i < info.activePeriodIds.size(); i++) {
                if (((PeriodKey) info.activePeriodIds.get(i)).windowSequenceNumber == mediaPeriodId.windowSequenceNumber) {
                    found = true;
                    break;
                }
            }
            if (found) {
                Pair key = Pair.create(info.uid, mediaPeriodId.periodUid);
                resolvedId = mediaPeriodId.copyWithPeriodUid(key);
            }
            if (resolvedId == null) return null;
            Pair key = Pair.create(info.firstWindowIndex, resolvedId);
            return key;
        } else {
            Pair key = Pair.create(info.firstWindowIndex, resolvedId);
            return key;
        }
    }
}
