/*
 * A single shared marker value. Every EmptySentinel equals every other one.
 */
package app.bridge;

public final class EmptySentinel {

    public static final EmptySentinel INSTANCE = new EmptySentinel();

    @Override
    public final boolean equals(Object other) {
        return this == other || (other != null && EmptySentinel.class == other.getClass());
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A constant hash stays consistent with equals, because all instances compare equal.
        return 0;
    }
}
