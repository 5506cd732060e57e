/*
 * Declares an empty final class with no members.
 */
package app.bridge;

public final class Placeholder {
}
