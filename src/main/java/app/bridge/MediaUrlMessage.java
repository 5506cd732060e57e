/*
 * A message type with a single string field, url, built on BuilderContext. A shared default
 * instance is created when the class loads and is registered with BuilderContext. Builders,
 * parsing and the parser all route through dynamicMethod. That method dispatches on an operation
 * code, which CryptoUtils.ordinalOf turns into a case number. The parser is created lazily the
 * first time it is requested.
 */
package app.bridge;

public final class MediaUrlMessage extends BuilderContext {
    private static volatile MessageParser PARSER;
    private static final MediaUrlMessage DEFAULT_INSTANCE;
    private String url;

    /**
     * Static setter used by the builder side. The getClass() call is a null check, so a null url
     * throws NullPointerException before the field changes.
     */
    public static void setUrl(MediaUrlMessage message, String url) {
        url.getClass();
        message.url = url;
    }

    public static MediaUrlBuilder newBuilder() {
        return (MediaUrlBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static MediaUrlMessage getDefaultInstance() {
        return MediaUrlMessage.DEFAULT_INSTANCE;
    }

    /**
     * Parsing is delegated to BuilderContext with the default instance as the prototype, so the
     * result is cast back to this type.
     */
    public static MediaUrlMessage parseFrom(ByteString byteString, DefaultInstanceHolder defaultInstanceHolder) throws InvalidProtocolException {
        return (MediaUrlMessage) BuilderContext.parseFrom(DEFAULT_INSTANCE, byteString, defaultInstanceHolder);
    }


    @Override
    public final Object dynamicMethod(int i, BuilderContext message) {
        switch (CryptoUtils.ordinalOf(i)) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {""};
                MediaUrlMessage defaultInstance = MediaUrlMessage.DEFAULT_INSTANCE;
                return new RawMessageInfo(defaultInstance, "", objects);
            case 3:
                return new MediaUrlMessage();
            case 4:
                return new MediaUrlBuilder(MediaUrlMessage.DEFAULT_INSTANCE);
            case 5:
                return MediaUrlMessage.DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking on the volatile PARSER field, so concurrent callers
                // create and publish a single GeneratedParser.
                MessageParser parser = MediaUrlMessage.PARSER;
                if (parser == null) {
                    synchronized (MediaUrlMessage.class) {
                        parser = MediaUrlMessage.PARSER;
                        if (parser == null) {
                            parser = new GeneratedParser();
                            MediaUrlMessage.PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final String getUrl() {
        return this.url;
    }

    static {
        // The default instance must exist and be registered before newBuilder or parseFrom are
        // used, since both dereference DEFAULT_INSTANCE.
        MediaUrlMessage instance = new MediaUrlMessage();
        DEFAULT_INSTANCE = instance;
        BuilderContext.registerDefaultInstance(MediaUrlMessage.class, instance);
    }

    public MediaUrlMessage() {
        this.url = "";
    }
}
