/*
 * Keeps one ViewState snapshot of a video's visibility, refreshed on each video state event, and
 * hands it as JSON to the executor when a listener is set. onVideoState records visibility, time
 * and event on every call, but sends an update only once ready is true. Setting stopped forces
 * visibility off.
 */
package app.bridge;

import android.os.SystemClock;

import com.google.android.gms.ads.internal.util.zze;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActiveViewNotifier implements Listener {
    public final Executor executor;
    public final JsonBuilder jsonBuilder;
    public final AdSessionHost clock;
    /**
     * One mutable snapshot reused for every update, so build always reads the latest event and
     * nothing older.
     */
    public final ViewState viewState = new ViewState();
    public EventDispatcher listener;
    public boolean ready = false;
    public boolean stopped = false;

    public ActiveViewNotifier(final Executor schedulerExecutor, final JsonBuilder viewJsonBuilder, final AdSessionHost sessionClock) {
        executor = schedulerExecutor;
        jsonBuilder = viewJsonBuilder;
        clock = sessionClock;
    }

    public final void sendActiveViewUpdate() {
        try {
            final JSONObject jSONObject = this.jsonBuilder.build(this.viewState);
            // The JSON is still built when no listener is attached; it is only dispatched if one
            // exists, and a build failure is logged rather than thrown.
            if (this.listener != null) {
                this.executor.execute(new TaskRunnable(this, 23, jSONObject));
            }
        } catch (final JSONException e) {
            zze.zzb("Failed to call video active view js", e);
        }
    }

    @Override
    public final void onVideoState(final Event videoState) {
        boolean visible;
        // Once stopped, every later event is recorded as not visible, whatever its active flag
        // says.
        if (this.stopped) {
            visible = false;
        } else {
            visible = videoState.active;
        }
        final ViewState viewState = this.viewState;
        viewState.visible = visible;
        ((DefaultSessionHost) this.clock).getClass();
        viewState.timestamp = SystemClock.elapsedRealtime();
        viewState.event = videoState;
        // Before ready is set, events only update the snapshot and nothing is sent.
        if (this.ready) {
            this.sendActiveViewUpdate();
        }
    }
}
