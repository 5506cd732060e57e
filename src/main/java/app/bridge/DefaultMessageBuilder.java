/*
 * A builder that only passes its BuilderContext on to MessageBuilder2.
 */
package app.bridge;

public final class DefaultMessageBuilder extends MessageBuilder2 {
    public DefaultMessageBuilder(BuilderContext defaultInstance) {
        super(defaultInstance);
    }
}
