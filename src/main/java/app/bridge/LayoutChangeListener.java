/*
 * Routes layout-change callbacks to one of several targets, with the kind code fixed at
 * construction picking the target type and handler. Kind 0 reacts only to real bound changes. Kind
 * 1 and any kind above 2 pass all nine coordinates to static handlers, and kind 2 refreshes
 * overlay state on the Media3pAct activity.
 */
package app.bridge;

import android.view.View;

import androidx.media3.ui.PlayerControlView;

import com.fx.player.media.Media3PlayerActivity;
import com.fx.player.media.Media3pAct;
import com.google.android.material.carousel.CarouselLayoutManager;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final Object target;
    public final int kind;

    public LayoutChangeListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) target;
                // The callback can fire with unchanged bounds, so the carousel task is posted only
                // if at least one of the four edges moved; posting runs it after the current
                // layout pass rather than inside it.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view.post(new CarouselTask(carouselLayoutManager, 1));
                    return;
                }
                return;
            case 1:
                Media3PlayerActivity.onPlayerLayoutChanged((Media3PlayerActivity) target, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            case 2:
                int initialZero = Media3pAct.initialZero;
                // Runs on every layout change, whether or not the bounds moved.
                Media3pAct media3pAct = (Media3pAct) target;
                media3pAct.updateOverlayLogoLayout();
                media3pAct.refreshOverlayVisibility();
                return;
            default:
                PlayerControlView.a((PlayerControlView) target, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
        }
    }
}
