/*
 * Bridges Media3's Player.Listener to the app's OnPlayerErrorListener for one view.
 */
package app.bridge;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.fx.player.media.CustomPlayerView;

/**
 * The one listener a CustomPlayerView adds to its player: hands each player error to the view's
 * error listener, when one is set.
 */
public final class PlayerErrorForwarder implements Player.Listener {
    public final CustomPlayerView view;

    public PlayerErrorForwarder(CustomPlayerView view) {
        this.view = view;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // The listener is read on every error, so one set or cleared after this forwarder was
        // added takes effect at once.
        OnPlayerErrorListener listener = view.errorListener;
        if (listener != null) {
            listener.onPlayerError(error.errorCode, error.getMessage(), error);
        }
    }
}
