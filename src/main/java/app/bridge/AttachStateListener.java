/*
 * Routes view attach and detach callbacks to one of several owners chosen by kind. Kind 0 is a
 * CascadingPopup and any value outside 0 to 2 is a StandardPopup: both drop their global layout
 * listener on detach. Kind 1 is an EndIconHost that adds or removes a touch-exploration listener
 * with its accessibility manager. Kind 2 is a View that runs one-time handling on its first
 * attach. target must have the type that matches kind, or the cast in the first callback throws
 * ClassCastException.
 */
package app.bridge;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;

import java.util.WeakHashMap;

// One listener type shared by several owners; `kind` selects which owner's
// attach/detach handling runs.
public final class AttachStateListener implements View.OnAttachStateChangeListener {

    public final int kind;
    public final Object target;

    public AttachStateListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private final void noOpAttach(View view) {}

    private final void noOpDetach(View view) {}

    private final void noOpView(View view) {}

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (kind) {
            case 0: {
                CascadingPopup popup = (CascadingPopup) target;
                ViewTreeObserver viewTreeObserver = popup.treeObserver;
                if (viewTreeObserver != null) {
                    // A ViewTreeObserver that is no longer alive rejects listener removal, so the
                    // view's current observer replaces it first.
                    if (!viewTreeObserver.isAlive()) {
                        popup.treeObserver = view.getViewTreeObserver();
                    }
                    popup.treeObserver.removeGlobalOnLayoutListener(popup.layoutListener);
                }
                // Detach ends this listener's job for the popup, so it unregisters itself; a later
                // reattach does not reach this listener again.
                view.removeOnAttachStateChangeListener(this);
                return;
            }
            case 1: {
                EndIconHost host = (EndIconHost) target;
                MultiDispatcher dispatcher = host.touchExplorationDispatcher;
                // Removal needs both a dispatcher and a manager; if either is null, nothing is
                // unregistered.
                if (dispatcher != null) {
                    AccessibilityManager accessibilityManager = host.accessibilityManager;
                    if (accessibilityManager != null) {
                        accessibilityManager.removeTouchExplorationStateChangeListener(new TouchExplorationAdapter(dispatcher));
                    }
                }
                return;
            }
            case 2:
                // no-op
                return;
            default: {
                StandardPopup popup = (StandardPopup) target;
                ViewTreeObserver viewTreeObserver = popup.treeObserver;
                if (viewTreeObserver != null) {
                    if (!viewTreeObserver.isAlive()) {
                        popup.treeObserver = view.getViewTreeObserver();
                    }
                    popup.treeObserver.removeGlobalOnLayoutListener(popup.layoutListener);
                }
                view.removeOnAttachStateChangeListener(this);
                return;
            }
        }
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (kind) {
            case 0:
                // no-op
                return;
            case 1: {
                EndIconHost host = (EndIconHost) target;
                if (host.touchExplorationDispatcher != null) {
                    AccessibilityManager accessibilityManager = host.accessibilityManager;
                    if (accessibilityManager != null) {
                        WeakHashMap weakHashMap = ViewTagStore.viewMap;
                        // Registers only while the host is attached, matching the detach branch
                        // that removes it.
                        if (host.isAttachedToWindow()) {
                            MultiDispatcher dispatcher = host.touchExplorationDispatcher;
                            accessibilityManager.addTouchExplorationStateChangeListener(new TouchExplorationAdapter(dispatcher));
                        }
                    }
                }
                return;
            }
            case 2: {
                View view2 = (View) target;
                // It removes itself before handling, so ViewAttachHelper.handleAttached runs only
                // on the first attach.
                view2.removeOnAttachStateChangeListener(this);
                WeakHashMap weakHashMap = ViewTagStore.viewMap;
                ViewAttachHelper.handleAttached(view2);
                return;
            }
            // Popups need nothing on attach; their work is all in the detach branch.
            default:
                return;
        }
    }
}
