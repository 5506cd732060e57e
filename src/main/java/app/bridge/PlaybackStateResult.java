/*
 * Adds nothing to MessageBuilder2 and only forwards the given BuilderContext to the superclass.
 */
package app.bridge;

public final class PlaybackStateResult extends MessageBuilder2 {

    public PlaybackStateResult(BuilderContext builderContext) {
        super(builderContext);
    }
}
