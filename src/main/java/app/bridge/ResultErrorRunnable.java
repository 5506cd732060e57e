/*
 * Carries a MethodChannel result and its error so the error reply can be posted as a Runnable;
 * every kind makes the same call.
 */
package app.bridge;

import com.fx.player.media.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/** Kind 0: answers getLocalVideos with error "ERROR", on the UI thread. */
public final class ResultErrorRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final Exception error;
    public final int kind;

    public ResultErrorRunnable(MethodChannel.Result result, Exception error, int kind) {
        this.result = result;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                // This answers the Result, and a Flutter Result may be answered only once, so no
                // other reply may follow.
                MainActivity.deliverLocalVideosError(result, error);
                return;
        }
    }
}
