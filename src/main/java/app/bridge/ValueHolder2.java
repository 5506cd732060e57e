/*
 * Mutable pair of a TaskHandle and an arbitrary value, with public fields read and written
 * directly.
 */
package app.bridge;

public final class ValueHolder2 {
    public TaskHandle handler;
    public Object value;
}
