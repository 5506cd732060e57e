/*
 * Forwards to Window.setDecorFitsSystemWindows, a platform method present only from API level 30.
 */
package app.bridge;

import android.view.Window;

public abstract class WindowUtils {
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
