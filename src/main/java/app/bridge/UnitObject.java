/*
 * Single shared instance whose toString gives the text "kotlin.Unit".
 */
package app.bridge;

public final class UnitObject {
    public static final UnitObject INSTANCE;

    static {
        INSTANCE = new UnitObject();
    }

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
