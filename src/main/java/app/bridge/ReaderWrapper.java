/*
 * Adds no behaviour of its own; it only passes a BuilderContext up to MessageBuilder2.
 */
package app.bridge;

public final class ReaderWrapper
        extends MessageBuilder2 {

    public ReaderWrapper(BuilderContext context) {
        super(context);
    }
}
