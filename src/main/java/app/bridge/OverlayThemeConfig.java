/*
 * Message-style config holding three Zr0 state values, with a shared default instance built and
 * registered when the class loads. The constructor starts every state at the shared Zr0.l, so all
 * three begin as the same object. dynamicMethod serves the same numbered requests as
 * OverlayOptions, but returns a generic ProtoBuilder for the builder request.
 */
package app.bridge;

import app.bridge.Ps0;
import app.bridge.Zr0;

public final class OverlayThemeConfig extends BuilderContext {

    private static final OverlayThemeConfig DEFAULT_INSTANCE;
    private int bitField0_;
    private Zr0 primaryState;
    private Zr0 secondaryState;
    private Zr0 tertiaryState;
    private static volatile MessageParser PARSER;

    public OverlayThemeConfig() {
        Zr0 empty;
        empty = Zr0.l;
        this.primaryState = empty;
        this.secondaryState = empty;
        this.tertiaryState = empty;
    }

    @Override
    public final Object dynamicMethod(int n, BuilderContext BuilderContext) {
        // Indices without a case, such as 1, reach throw null and raise NullPointerException.
        switch (CryptoUtils.toIndex(n)) {
            case 0:
                return (byte) 1;
            case 2:
                return new Ps0(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new OverlayThemeConfig();
            case 4:
                return new ProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser MessageParser;
                MessageParser = PARSER;
                if (MessageParser == null) {
                    // PARSER is re-read under the class lock, so concurrent first calls store a
                    // single GeneratedParser.
                    synchronized (OverlayThemeConfig.class) {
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
        OverlayThemeConfig OverlayThemeConfig;
        OverlayThemeConfig = new OverlayThemeConfig();
        // Built through the public constructor, so the default instance also holds Zr0.l in all
        // three states.
        DEFAULT_INSTANCE = OverlayThemeConfig;
        BuilderContext.registerDefault(OverlayThemeConfig.class, OverlayThemeConfig);
    }
}
