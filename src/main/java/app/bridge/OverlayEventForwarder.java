/*
 * Relays each overlay callback unchanged to an OverlayCallbacks object. Two of them, zzdp and
 * zzds, afterwards also dispatch an indexed task to the TaskRunner, numbered 18 and 17
 * respectively.
 */
package app.bridge;

import com.google.android.gms.ads.internal.overlay.zzr;

public final class OverlayEventForwarder implements zzr {
    public final OverlayCallbacks overlayCallbacks;
    public final TaskRunner taskRunner;

    public OverlayEventForwarder(OverlayCallbacks overlayCallbacks, TaskRunner taskRunner) {
        this.overlayCallbacks = overlayCallbacks;
        this.taskRunner = taskRunner;
    }

    @Override
    public final void zzdE() {
        this.overlayCallbacks.zzdE();
    }

    @Override
    public final void zzdi() {
        this.overlayCallbacks.zzdi();
    }

    @Override
    public final void zzdo() {
        this.overlayCallbacks.zzdo();
    }

    @Override
    public final void zzdp() {
        this.overlayCallbacks.zzdp();
        // Dispatched after forwarding, so the callbacks object sees the event before the task is
        // dispatched.
        IndexedTask task = new IndexedTask(18);
        this.taskRunner.dispatch(task);
    }

    @Override
    public final void zzdr() {
        this.overlayCallbacks.zzdr();
    }

    @Override
    public final void zzds(int i) {
        // The int argument reaches only the callbacks; the dispatched action carries none of it.
        this.overlayCallbacks.zzds(i);
        IndexedAction action = new IndexedAction(17);
        this.taskRunner.dispatch(action);
    }
}
