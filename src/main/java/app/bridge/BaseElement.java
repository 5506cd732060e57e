/*
 * Abstract subclass of ElementBase that declares no members of its own.
 */
package app.bridge;

public abstract class BaseElement extends ElementBase {
}
