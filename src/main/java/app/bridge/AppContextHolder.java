/*
 * Holds the application Context in a static field for code that has no Context of its own.
 */
package app.bridge;

import android.content.Context;

/** The application context, set by MainActivity.onCreate. */
public final class AppContextHolder {
    public static Context context;

    private AppContextHolder() {
    }
}
