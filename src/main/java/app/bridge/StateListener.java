/*
 * Declares three lifecycle callbacks: prepared, released and error.
 */
package app.bridge;

public interface StateListener {
    void onPrepared();

    void onReleased();

    void onError();
}
