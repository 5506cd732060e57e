/*
 * Forwards audio focus changes to the stored Handler. Each change is wrapped in a DelayedTask with
 * this listener, the focus value and 11, and then posted.
 */
package app.bridge;

import android.media.AudioManager;
import android.os.Handler;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusController controller;
    public final Handler handler;

    public AudioFocusListener(AudioFocusController audioFocusController, Handler handler) {
        this.controller = audioFocusController;
        this.handler = handler;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Posting hands the work to the handler's thread instead of running it inside the
        // AudioManager callback.
        this.handler.post(new DelayedTask(this, focusChange, 11));
    }
}
