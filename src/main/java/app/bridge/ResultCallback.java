/*
 * Callback pair that reports either a result or a failure, each passed along with its MenuBuilder
 * and Response.
 */
package app.bridge;

public interface ResultCallback {
    void onResult(MenuBuilder menu, Response response);
    void onFailure(MenuBuilder menu, Response response);
}
