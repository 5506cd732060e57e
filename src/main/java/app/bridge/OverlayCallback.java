/*
 * Declares no methods or constants; it is an empty interface type.
 */
package app.bridge;

public interface OverlayCallback {
}
