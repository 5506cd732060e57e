/*
 * Handles a click on a playback-speed choice by applying the stored speed to the player held by
 * target and closing the dialog, with kind choosing how target is cast. Kind 0 hands the speed,
 * dialog and clicked view to Media3Helper.applyPlaybackSpeed. Kind 1 uses a Media3h target's
 * player, and any other value uses a PlayerActivity's player.
 */
package app.bridge;

import android.view.View;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.fx.player.media.Media3Helper;
import com.fx.player.media.Media3h;
import com.fx.player.media.PlayerActivity;

public final class PlaybackSpeedClickListener implements View.OnClickListener {
    public final int kind;     // Selects which owner type handles the click.

    public final Object target;
    public final float speed;
    public final Dialog2 dialog;

    /**
     * owner must have the type that kind selects, or the cast in onClick throws
     * ClassCastException.
     */
    public PlaybackSpeedClickListener(Object owner, float speed, Dialog2 dialog, int kind) {
        this.kind = kind;
        this.target = owner;
        this.speed = speed;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                Media3Helper.applyPlaybackSpeed((Media3Helper) target, speed, dialog, v);
                return;

            case 1:
                Player mediaPlayer = ((Media3h) target).player;
                // A missing player skips the speed change, but the dialog is still dismissed.
                if (mediaPlayer != null) {
                    mediaPlayer.setPlaybackParameters(new PlaybackParameters(speed));
                }
                dialog.dismiss();
                return;

            default:
                Player activityPlayer = ((PlayerActivity) target).player;
                if (activityPlayer != null) {
                    activityPlayer.setPlaybackParameters(new PlaybackParameters(speed));
                }
                dialog.dismiss();
                return;
        }
    }
}
