/*
 * Empty marker type for the session clock; callers cast it to DefaultSessionHost.
 */
package app.bridge;

public interface AdSessionHost {
}
