/*
 * Contract for an overlay that can be shown, dismissed and inspected.
 */
package app.bridge;

public interface OverlayAd {

    boolean isShowing();

    void dismiss();

    PopupContentView getContentView();

    void show();

}
