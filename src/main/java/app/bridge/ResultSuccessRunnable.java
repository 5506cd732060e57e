/*
 * Hands a collected list of local videos back to a waiting Flutter method call. The runnable
 * carries the pending MethodChannel.Result and the list, and run passes both to
 * MainActivity.deliverLocalVideos.
 */
package app.bridge;

import com.fx.player.media.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/** Kind 0: answers getLocalVideos with the list, on the UI thread. */
public final class ResultSuccessRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final ArrayList list;
    public final int kind;

    public ResultSuccessRunnable(MethodChannel.Result result, ArrayList list, int kind) {
        this.result = result;
        this.list = list;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                // This is the only place the result is answered, so each call must run once; a
                // Flutter Result may be answered only one time.
                MainActivity.deliverLocalVideos(result, list);
                return;
        }
    }
}
