/*
 * Gives child views, their decorated start and end edges, and the padded bounds.
 */
package app.bridge;

import android.view.View;

public interface ChildBoundsProvider {
    int getDecoratedStart(View view);

    int getStartAfterPadding();

    int getEndAfterPadding();

    View getChildAt(int index);

    int getDecoratedEnd(View view);
}
