/*
 * Builder subtype that passes its default instance unchanged to MessageBuilder2.
 */
package app.bridge;

public final class StreamBuilder extends MessageBuilder2 {
    public StreamBuilder(BuilderContext defaultInstance) {
        super(defaultInstance);
    }
}
