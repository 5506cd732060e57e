/*
 * Abstract subclass of StateBase that adds no members of its own.
 */
package app.bridge;

public abstract class AbstractBaseState extends StateBase {
}
