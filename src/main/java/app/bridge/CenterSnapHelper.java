/*
 * Keeps the child nearest the middle of a RecyclerView centered. attachToRecyclerView installs
 * this helper as the fling listener, registers scrollListener and snaps once. snapToTarget picks
 * the child with findSnapView, measures its offset with calculateDistanceToFinalSnap and passes
 * any non-zero offset to g0. Both steps share orientation helpers that are cached per layout
 * manager.
 */
package app.bridge;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CenterSnapHelper extends SnapHelperBase {

    public RecyclerView recyclerView;

    /**
     * A single instance lives as long as the helper, so the object removed from the old view's t0
     * list on detach is the same one that was added on attach.
     */
    public final SnapScrollListener scrollListener = new SnapScrollListener(this);

    public OrientationHelperImpl horizontalHelper;
    public OrientationHelperImpl verticalHelper;

    /**
     * Signed offset of the child's center from the middle of the space. Example: decorated start
     * 100 and measurement 200 give a child center of 200; start after padding 0 and total space
     * 1000 give a middle of 500; the result is -300, and a negative value means the child sits
     * before the middle.
     */
    public static int distanceToCenter(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) +
                helper.getDecoratedMeasurement(targetView) / 2 -
                (helper.getStartAfterPadding() + helper.getTotalSpace() / 2);
    }

    public static View findCenterView(
            RecyclerView.LayoutManager layoutManager,
            OrientationHelper helper
    ) {
        int childCount = layoutManager.v();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        int absClosest = Integer.MAX_VALUE;

        // Linear scan in which the strict less-than keeps the first child on a tie; an empty
        // layout has already returned null above.
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.u(i);
            int childCenter = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2;
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    public final void attachToRecyclerView(RecyclerView recyclerView) {
        // Reattaching the same view does nothing, so listeners are never registered twice.
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            ArrayList listeners = this.recyclerView.t0;
            if (listeners != null) {
                listeners.remove(this.scrollListener);
            }
            this.recyclerView.setOnFlingListener(null);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            // By the time this throws, the old view is already detached and this.recyclerView
            // already points at the new view.
            if (recyclerView.getOnFlingListener() != null) {
                throw new IllegalStateException("An instance of OnFlingListener already set.");
            }
            this.recyclerView.h(this.scrollListener);
            this.recyclerView.setOnFlingListener(this);
            new Scroller(this.recyclerView.getContext(), new DecelerateInterpolator());
            this.snapToTarget();
        }
    }

    public final int[] calculateDistanceToFinalSnap(
            RecyclerView.LayoutManager layoutManager,
            View layoutManager2
    ) {
        int[] out = new int[2];
        // Index 0 holds the offset measured with the horizontal helper and index 1 the offset
        // measured with the vertical helper; an axis whose check on the layout manager is false
        // gets 0.
        if (layoutManager.d()) {
            out[0] = CenterSnapHelper.distanceToCenter(
                    layoutManager2, this.getHorizontalHelper(layoutManager)
            );
        } else {
            out[0] = 0;
        }
        if (layoutManager.e()) {
            out[1] = CenterSnapHelper.distanceToCenter(
                    layoutManager2, this.getVerticalHelper(layoutManager)
            );
        } else {
            out[1] = 0;
        }
        return out;
    }

    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // The vertical helper is tried first, so when both checks are true only vertical distance
        // chooses the view; when neither is true the result is null.
        if (layoutManager.e()) {
            return CenterSnapHelper.findCenterView(
                    layoutManager, this.getVerticalHelper(layoutManager)
            );
        }
        if (layoutManager.d()) {
            return CenterSnapHelper.findCenterView(
                    layoutManager, this.getHorizontalHelper(layoutManager)
            );
        }
        return null;
    }

    public final OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper currentHelper = this.horizontalHelper;
        // Rebuilt whenever the layout manager changes, so measurements never come from a helper
        // bound to an earlier manager.
        if (currentHelper == null || currentHelper.layoutManager != layoutManager) {
            this.horizontalHelper = new OrientationHelperImpl(layoutManager, 0);
        }
        return this.horizontalHelper;
    }

    public final OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper currentHelper = this.verticalHelper;
        if (currentHelper == null || currentHelper.layoutManager != layoutManager) {
            this.verticalHelper = new OrientationHelperImpl(layoutManager, 1);
        }
        return this.verticalHelper;
    }

    public final void snapToTarget() {
        if (this.recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            if (layoutManager != null) {
                View v = this.findSnapView(layoutManager);
                if (v != null) {
                    int[] snapDistance = this.calculateDistanceToFinalSnap(layoutManager, v);
                    // Skips the call when the chosen child is already centered on both axes.
                    if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                        this.recyclerView.g0(snapDistance[0], snapDistance[1], false);
                    }
                }
            }
        }
    }
}
