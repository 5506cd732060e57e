/*
 * Rhino asks a ClassShutter before exposing a Java class to scripts. This one refuses every class
 * name, whatever kind it was built with.
 */
package app.bridge;

import org.mozilla.javascript.ClassShutter;

/**
 * Kind 5: scraper scripts see no Java class at all.
 */
public final class ClassShutterFilter implements ClassShutter {
    public final int kind;

    public ClassShutterFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean visibleToScripts(String fullClassName) {
        switch (kind) {
            default:
                return false;
        }
    }
}
