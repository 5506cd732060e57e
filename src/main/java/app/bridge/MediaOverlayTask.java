/*
 * Runs one of several player-overlay jobs for a Media3pAct, chosen by the taskId fixed at
 * construction. Ids 0 to 4 adjust views on the activity: overlay visibility, the server switcher,
 * the egy overlay root and the overlay logo. Because they touch views, they belong on the UI
 * thread. Any other id downloads the image at the activity's logoUrl and posts the result back to
 * the UI thread as a DispatchTask with code 15. On failure that result is null. This network path
 * must not run on the main thread.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fx.player.media.Media3pAct;
import com.fx.player.media.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds only the two final constructor values, so one instance can be posted repeatedly and
 * repeats the same job each time.
 */
public final class MediaOverlayTask implements Runnable {

    public final int taskId;
    public final Media3pAct activity;

    public MediaOverlayTask(Media3pAct activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {

        int initialZero;
        Media3pAct activity = this.activity;

        // Ids 0 to 4 each return from their own case; only an unmatched id falls through to the
        // download below.
        switch (taskId) {
            case 0:
                initialZero = Media3pAct.initialZero;
                activity.refreshOverlayVisibility();
                return;

            case 1:
                initialZero = Media3pAct.initialZero;
                activity.keepServerSwitcherOnTop();
                return;

            case 2:

                View egyRoot = activity.egyOverlayRoot;

                // Falls back to a view lookup when the cached reference is not set yet; if both
                // are null the case does nothing.
                if (egyRoot == null) egyRoot = activity.findViewById(R.id.m3_egy_overlay_root);

                if (egyRoot != null) {

                    egyRoot.setVisibility(View.VISIBLE);
                    egyRoot.bringToFront();
                    // Elevation and translationZ get the same dp(140) value, raising the root's Z
                    // above lower siblings on top of moving it last in draw order with
                    // bringToFront.
                    egyRoot.setElevation(activity.dp(140));
                    egyRoot.setTranslationZ(activity.dp(140));
                }
                return;

            case 3:

                // Moves the logo into the player's overlay layer once.
                if (!activity.overlayPending && activity.playerView != null && activity.overlayLogo != null)
                    try {
                        // When the player has no overlay frame the case returns with
                        // overlayPending still false, so a later run can try again.
                        FrameLayout holder = activity.playerView.getOverlayFrameLayout();

                        if (holder == null) return;

                        ViewGroup.LayoutParams baseParams = activity.overlayLogo.getLayoutParams();

                        ViewGroup oldParent = activity.overlayLogo.getParent() instanceof ViewGroup ? ((ViewGroup) activity.overlayLogo.getParent()) : null;

                        // Detaches the logo only from a different parent; if it already sits in
                        // holder its parent stays non-null and the add below is skipped.
                        if (oldParent != null && oldParent != holder)
                     oldParent.removeView(activity.overlayLogo);

                        if (activity.overlayLogo.getParent() == null) {
                            FrameLayout.LayoutParams overlayParams;
                            // Copying existing FrameLayout params keeps their gravity and margins;
                            // any other params type falls back to dp(96) wide, content high,
                            // pinned to the top-end corner.
                            if (baseParams instanceof FrameLayout.LayoutParams) {
                                overlayParams = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) baseParams);
                            } else {
                                overlayParams = new FrameLayout.LayoutParams(activity.dp(96), ViewGroup.LayoutParams.WRAP_CONTENT);
                                overlayParams.gravity = Gravity.TOP | Gravity.END;
                            }
                            holder.addView(activity.overlayLogo, overlayParams);
                        }

                        // With child and padding clipping off, the logo can draw past the holder's
                        // edges.
                        holder.setClipChildren(false);

                        holder.setClipToPadding(false);
                        // The logo takes no clicks or focus, leaving input to the player beneath
                        // it.
                        activity.overlayLogo.setClickable(false);
                        activity.overlayLogo.setFocusable(false);
                        activity.overlayLogo.setAlpha(1f);

                        // Set before the layout update so later runs of case 3 skip; an exception
                        // thrown before this line leaves it false and is swallowed by the catch.
                        activity.overlayPending = true;
                        activity.updateOverlayLogoLayout();
                        activity.overlayLogo.setVisibility(View.VISIBLE);
                        holder.bringChildToFront(activity.overlayLogo);
                        activity.overlayLogo.bringToFront();

                    } catch (Throwable ignored) {
                    }
                return;

            case 4:
                initialZero = Media3pAct.initialZero;
                activity.updateOverlayLogoLayout();
                activity.refreshOverlayVisibility();
                return;
        }

        initialZero = Media3pAct.initialZero;

        Bitmap downloadedBitmap = null;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(activity.logoUrl).openConnection();

            // Each timeout is 12000 ms, so a stalled connect or read ends in an exception and a
            // null bitmap rather than a hang.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(true);

            connection.setRequestProperty(StringTable.get(63), StringTable.get(69));

            try (InputStream inputStream = connection.getInputStream()) {
                // BitmapFactory returns null for data it cannot decode, which reaches the UI step
                // just like a network failure.
                downloadedBitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception ignored) {
        } finally {
            // Disconnecting in finally releases the connection on success and failure alike;
            // try-with-resources has already closed the stream.
            if (connection != null) connection.disconnect();
        }

        // Posts the result even when it is null, as it is after any caught failure.
        activity.runOnUiThread(new DispatchTask(activity, 15, downloadedBitmap));
    }
}
