/*
 * The callback PlayerErrorForwarder calls with a PlaybackException's code, its message and the
 * exception itself.
 */
package app.bridge;

/**
 * Receives the errors of the player a CustomPlayerView is showing (see
 * CustomPlayerView.setOnPlayerErrorListener).
 */
public interface OnPlayerErrorListener {
    void onPlayerError(int code, String message, Throwable error);
}
