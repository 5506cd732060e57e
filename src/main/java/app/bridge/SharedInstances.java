/*
 * Holds one SharedValue created at class load and shared by all users.
 */
package app.bridge;

public abstract class SharedInstances {
    public static final SharedValue shared = new SharedValue();
}
