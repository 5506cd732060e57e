/*
 * Final MessageBuilder2 subclass whose constructor only passes its BuilderContext to the
 * superclass.
 */
package app.bridge;

public final class OverlayConfigBuilderBase extends MessageBuilder2 {
    public OverlayConfigBuilderBase(BuilderContext BuilderContext) {super(BuilderContext);}
}
