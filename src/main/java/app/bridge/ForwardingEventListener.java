/*
 * Passes volume-change events to the EventTarget given at construction, which also goes to the
 * base listener.
 */
package app.bridge;

public final class ForwardingEventListener extends BaseEventListener {
    public final EventTarget delegate;

    public ForwardingEventListener(EventTarget delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override public void onVolumeChanged(int streamType, float volume) {
        EventTarget.dispatchVolume(delegate, streamType, volume);
    }
}
