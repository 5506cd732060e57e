/*
 * A callback with three notifications about playback sessions and sources, each carrying an open
 * flag.
 */
package app.bridge;

public interface PlayerStateCallback {
    void onSessionChanged(PlaybackSession session, boolean isOpen);

    void onSessionStateChanged(PlaybackSession session, boolean isOpen, int state);

    void onSourceEvent(PlaybackSource source, PlaybackSession session, boolean isOpen);
}
