/*
 * A message type with one shared default instance, registered with BuilderContext when the class
 * loads. dynamicMethod maps an integer request, through CryptoUtils.toMethodKind, to a byte flag,
 * message info, a new instance, a builder, the default instance or the parser.
 */
package app.bridge;

public final class ProtoConfig extends BuilderContext {
    private static volatile MessageParser parser;
    private boolean active;
    private int bits;
    private int count;
    private long timestamp;
    private int version;
    /**
     * Declared above the static block, so the instance already exists when it is registered.
     */
    private static final ProtoConfig defaultInstance = new ProtoConfig();

    static {
        BuilderContext.registerDefaultInstance(ProtoConfig.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(int dynamicMethod, BuilderContext methodName) {
        MessageParser parser2;
        // Kinds 0, 2, 3, 4, 5 and 6 have results. Any other kind, 1 included, reaches the default
        // branch.
        switch (CryptoUtils.toMethodKind(dynamicMethod)) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", "", Defaults.FIRST_ENUM_VERIFIER, "", Defaults.SECOND_ENUM_VERIFIER, "", ""};
                return new RawMessageInfo(defaultInstance, "", objects);
            case 3:
                return new ProtoConfig();
            case 4:
                return new ProtoBuilder(defaultInstance);
            case 5:
                return defaultInstance;
            case 6:
                // Double-checked lazy creation reads the volatile field once and rechecks under
                // the class lock. This means concurrent first calls store, and return, a single
                // GeneratedParser.
                MessageParser messageParser = parser;
                if (messageParser == null) {
                    synchronized (ProtoConfig.class) {
                        MessageParser messageParser2 = parser;
                        parser2 = messageParser2;
                        if (messageParser2 == null) {
                            GeneratedParser messageParser3 = new GeneratedParser();
                            parser = messageParser3;
                            parser2 = messageParser3;
                        }
                    }
                    return parser2;
                }
                return messageParser;
            default:
                // Throwing null raises a NullPointerException for unsupported kinds.
                throw null;
        }
    }
}
