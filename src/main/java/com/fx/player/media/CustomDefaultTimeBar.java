package com.fx.player.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.DefaultTimeBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Changes when scrubbing begins. A down event near the scrubber's right end goes straight to
 * DefaultTimeBar; other touches wait for a move of more than 6 dp.
 */
@UnstableApi
public class CustomDefaultTimeBar extends DefaultTimeBar {
    public boolean dragging;
    public int downX;
    public final Rect scrubberBounds;

    public CustomDefaultTimeBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0, attributeSet, 0);
        // The scrubber bounds are private in DefaultTimeBar, so they are read reflectively
        Rect bounds = null;
        try {
            Field declaredField = DefaultTimeBar.class.getDeclaredField("scrubberBar");
            declaredField.setAccessible(true);
            bounds = (Rect) declaredField.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // If the lookup fails, the bounds stay null and both checks in onTouchEvent are skipped,
        // so touches behave as in DefaultTimeBar.
        this.scrubberBounds = bounds;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // A touch only counts when it starts near the right end of the scrubber bar
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && this.scrubberBounds != null) {
            this.dragging = false;
            int x = (int) motionEvent.getX();
            this.downX = x;
            // 24 dp is converted to pixels and truncated, so density 2.75
            // gives 66 px. A down event farther away is consumed here and never reaches super, but
            // a later move can still start scrubbing below.
            if (Math.abs(this.scrubberBounds.right - x) > ((int) (24 * Resources.getSystem().getDisplayMetrics().density))) {
                return true;
            }
            this.dragging = true;
        }
        // Scrubbing starts once the finger has moved past a small threshold
        if (!this.dragging && motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.scrubberBounds != null) {
            // Moves within 6 dp of downX are swallowed, which is 18 px at density 3.
            if (Math.abs(((int) motionEvent.getX()) - this.downX) <= ((int) (6 * Resources.getSystem().getDisplayMetrics().density))) {
                return true;
            }
            this.dragging = true;
            try {
                // Long.TYPE matches the startScrubbing(long) signature. If the call fails, the
                // error is only logged and the move still goes to super.
                Method declaredMethod = DefaultTimeBar.class.getDeclaredMethod("startScrubbing", Long.TYPE);
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(this, 0L);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(motionEvent);
    }
}
