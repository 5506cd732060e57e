/*
 * Routes the home screen's two buttons; each kind starts its own screen from the HomeActivity.
 */
package com.fx.player.media;

import android.content.Intent;
import android.view.View;

/**
 * The home screen's buttons. Kind 0 (first button): the device's videos. Kind 1 (second
 * button): the saved links.
 */
public final class ClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final int kind;

    public ClickListener(HomeActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Any kind other than 0 opens the saved links.
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, DeviceVideosActivity.class));
                return;
            default:
                activity.startActivity(new Intent(activity, CategoryActivity.class));
                return;
        }
    }
}
