/*
 * Wraps one video decoder event notification as a Runnable so it can be posted elsewhere; the
 * dispatcher, counters and kind are fixed at construction, and run forwards the counters to one of
 * two static EventDispatcher helpers chosen by kind.
 */
package app.bridge;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class DecoderEventRunnable implements Runnable {
    public final int kind;
    public final DecoderCounters counters;
    public final VideoRendererEventListener.EventDispatcher dispatcher;

    public DecoderEventRunnable(VideoRendererEventListener.EventDispatcher eventDispatcher, DecoderCounters decoderCounters, int kind) {
        this.kind = kind;
        this.dispatcher = eventDispatcher;
        this.counters = decoderCounters;
    }

    @Override
    public final void run() {
        VideoRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
        DecoderCounters decoderCounters = this.counters;
        // Only 0 is matched; every other value, negative ones included, takes the default branch.
        switch (this.kind) {
            case 0:
                VideoRendererEventListener.EventDispatcher.e(eventDispatcher, decoderCounters);
                break;
            default:
                VideoRendererEventListener.EventDispatcher.d(eventDispatcher, decoderCounters);
                break;
        }
    }
}
