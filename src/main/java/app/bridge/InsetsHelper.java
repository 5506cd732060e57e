/*
 * Wraps one call on WindowInsetsController, a class that exists only from API level 30.
 */
package app.bridge;

import android.view.WindowInsetsController;

public final class InsetsHelper {
    private InsetsHelper() {
    }

    /** Hidden system bars come back for a moment on a swipe from the edge (API 30+). */
    public static void configureSystemBars(WindowInsetsController controller) {
        // Bars hidden by the app reappear briefly on an edge swipe, then hide again.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
