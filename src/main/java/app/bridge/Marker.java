/*
 * Declares an empty interface with no methods.
 */
package app.bridge;

public interface Marker {
}
