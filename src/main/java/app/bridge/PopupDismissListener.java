/*
 * Adapts PopupWindow's dismiss callback to the owning PopupHost by calling its onPopupDismissed on
 * every dismissal.
 */
package app.bridge;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final PopupHost owner;

    public PopupDismissListener(PopupHost owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss() {
        owner.onPopupDismissed();
    }
}
