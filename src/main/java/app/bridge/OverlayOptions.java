/*
 * Message-style options record holding a priority and an optional layout, with one shared default
 * instance created and registered when the class loads. Static setters change a given instance in
 * place. setLayout also records the layout's presence in bit 1 of bitField0_. Getters return the
 * stored values, substituting the layout type's default when none is set. dynamicMethod answers
 * numbered requests for a new instance, a builder, the default or a lazily built parser.
 */
package app.bridge;

import app.bridge.Ps0;

public final class OverlayOptions extends BuilderContext {

    private OverlayLayoutParams layout_;
    private static final OverlayOptions DEFAULT_INSTANCE;
    private int bitField0_;
    private int priority_;
    private static volatile MessageParser PARSER;

    public static void setPriority(
            OverlayOptions OverlayOptions,
            int n) {
        // Unlike setLayout, this sets no presence bit, so a priority of 0 looks the same as one
        // never set.
        OverlayOptions.priority_ = n;
    }

    public static void setLayout(
            OverlayOptions OverlayOptions,
            OverlayLayoutParams OverlayLayoutParams) {
        OverlayOptions.layout_ = OverlayLayoutParams;
        // Marks the layout field as present.
        OverlayOptions.bitField0_ |= 1;
    }

    public static OverlayConfigBuilder newBuilder() {
        return (OverlayConfigBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static OverlayOptions getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final int getPriority() {
        return priority_;
    }

    public final OverlayLayoutParams getLayout() {
        OverlayLayoutParams OverlayLayoutParams = layout_;
        if (OverlayLayoutParams == null) {
            // Null means the layout was never set; callers get the shared default instead of null.
            OverlayLayoutParams = OverlayLayoutParams.getDefaultInstance();
        }
        return OverlayLayoutParams;
    }

    @Override
    public final Object dynamicMethod(int n, BuilderContext BuilderContext) {
        // The request code is first mapped through CryptoUtils.toIndex; an index with no case,
        // such as 1, reaches throw null and raises NullPointerException.
        switch (CryptoUtils.toIndex(n)) {
            case 0:
                return (byte) 1;
            case 2:
                return new Ps0(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new OverlayOptions();
            case 4:
                return new OverlayConfigBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser MessageParser;
                MessageParser = PARSER;
                // Double-checked locking on the class: the volatile PARSER is read once unlocked
                // and again under the lock, so only one GeneratedParser is ever stored.
                if (MessageParser == null) {
                    synchronized (OverlayOptions.class) {
                        MessageParser = PARSER;
                        if (MessageParser == null) {
                            MessageParser = new GeneratedParser();
                            PARSER = MessageParser;
                        }
                    }
                }
                return MessageParser;
        }
        throw null;
    }

    static {
        OverlayOptions OverlayOptions;
        OverlayOptions = new OverlayOptions();
        DEFAULT_INSTANCE = OverlayOptions;
        // DEFAULT_INSTANCE is assigned before registration, so newBuilder and getDefaultInstance
        // see a non-null default once the class is initialized.
        BuilderContext.registerDefault(OverlayOptions.class, OverlayOptions);
    }
}
