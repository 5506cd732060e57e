/*
 * One callback object serves three flows around the ads gate. As a Runnable it ends an
 * AdLoaderActivity's ad step; as a Volley error listener it reports a failed ads-config request to
 * AdManager; and onItemClick starts playback of a device video. Each method casts target to the
 * type it needs, so an instance must be built with the target that suits the method that will call
 * it.
 */
package callbacks;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fx.player.media.AdLoaderActivity;
import com.fx.player.media.AdManager;
import com.fx.player.media.DeviceVideosActivity;
import com.fx.player.media.PlayerActivity;
import com.fx.player.media.VideoItem;

/**
 * Kind 14: the gate's ad was closed or could not show, so the ad step is over.
 * Kind 15: the ads-config request failed; ads stay off and the config counts as known.
 * Kind 16: a tapped device video plays in PlayerActivity behind the ads gate.
 */
public final class CallbackTask implements Runnable, Response.ErrorListener {
    public final int kind;
    public final Object target;

    public CallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                AdLoaderActivity activity = (AdLoaderActivity) target;
                // Set before launchTargetIfReady so the gate already sees the ad step as finished
                // when it decides whether to launch.
                activity.adSkipped = true;
                activity.launchTargetIfReady();
                return;
        }
    }

    public void onItemClick(VideoItem video) {
        switch (kind) {
            default:
                DeviceVideosActivity activity = (DeviceVideosActivity) target;
                Intent player = new Intent(activity, PlayerActivity.class);
                // The content URI, as text, is the address to play; isLocalFile marks it as a
                // device file.
                player.putExtra("mediaFileUrlOrPath", video.contentUri.toString());
                player.putExtra("mediaFileName", video.name);
                player.putExtra("isLocalFile", true);
                Intent gate = new Intent(activity, AdLoaderActivity.class);
                // The player intent travels inside the gate intent, so the ads gate runs first and
                // starts the player afterwards.
                gate.putExtra("finalIntent", player);
                activity.startActivity(gate);
                return;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request settles the config as disabled, which also releases every waiting
        // AdConfigListener with false.
        switch (kind) {
            default:
                ((AdManager) target).onConfigResult(false);
                return;
        }
    }
}
