/*
 * Attaches one visibility tracker to each view it is asked to watch and relays the trackers'
 * events to its own listeners. startTracking builds a tracker the first time it sees a view,
 * subscribes this object to it, and then sets the tracker's timer interval. onEvent wraps each
 * incoming event in a Task for forEachListener.
 */
package app.bridge;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.internal.client.zzbe;

import java.util.Set;
import java.util.WeakHashMap;

public final class AdViewTracker extends ObservableBase implements Listener {
    public final Context context;
    public final AdConfig adConfig;
    /**
     * Weak keys let a view that is otherwise unreachable drop out together with its tracker.
     */
    public final WeakHashMap trackers = new WeakHashMap(1);

    public AdViewTracker(Context context, Set set, AdConfig adConfig) {
        super(set);
        this.context = context;
        this.adConfig = adConfig;
    }

    /**
     * Repeated calls for the same view reuse its tracker but still set the timer interval again,
     * so a flag change takes effect on the next call.
     */
    public final synchronized void startTracking(View view) {
        VisibilityTracker visibilityTracker = (VisibilityTracker) this.trackers.get(view);
        if (visibilityTracker == null) {
            Context context = this.context;

            visibilityTracker = new VisibilityTracker(context, view);
            visibilityTracker.listeners.add(this);
            visibilityTracker.update(3);
            this.trackers.put(view, visibilityTracker);
        }
        // The custom interval is used only when the config allows it and the enabled flag is true;
        // otherwise the default interval applies.
        if (this.adConfig.customIntervalAllowed) {
            FlagKey enabledFlag = AdFlags.customIntervalEnabled;
            if (((Boolean) zzbe.zzc().get(enabledFlag)).booleanValue()) {
                FlagKey intervalFlag = AdFlags.customInterval;
                long longValue = ((Long) zzbe.zzc().get(intervalFlag)).longValue();

                visibilityTracker.timer.zza(longValue);
                return;
            }
        }

        visibilityTracker.timer.zza(VisibilityTracker.defaultInterval);
    }

    @Override
    public final synchronized void onEvent(Event event) {
        forEachListener(new Task(event, 24));
    }
}
