/*
 * Declares a single start operation for objects that can be started.
 */
package app.bridge;

public interface Startable {
    void start();
}
