/*
 * Adds to NestedScrollCallback an onNestedScroll variant that takes a View, five ints and an int
 * array.
 */
package app.bridge;

import android.view.View;

public interface ScrollConsumer extends NestedScrollCallback {

    void onNestedScroll(View view, int i, int i2, int i3, int i4, int i5, int[] iArr);
}
