/*
 * Thin MessageBuilder2 subclass whose constructor only passes its BuilderContext to the
 * superclass.
 */
package app.bridge;

public final class PlaybackRequestResult extends MessageBuilder2 {

    public PlaybackRequestResult(BuilderContext builderContext) {
        super(builderContext);
    }
}
