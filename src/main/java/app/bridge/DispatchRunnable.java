/*
 * Wraps one call on a Dispatcher as a Runnable: kind 0 calls refresh with false, and any other
 * kind calls release. Target and kind are fixed at construction.
 */
package app.bridge;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Dispatcher target;

    public DispatchRunnable(Dispatcher target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Dispatcher dispatcher = this.target;
                dispatcher.refresh(false);
                break;
            }
            default: {
                Dispatcher dispatcher = this.target;
                dispatcher.release();
                break;
            }
        }
    }
}
