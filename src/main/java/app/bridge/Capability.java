/*
 * Empty marker interface with no members for types to implement.
 */
package app.bridge;

public interface Capability {
}
