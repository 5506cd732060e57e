/*
 * A small set of named constants describing output prefix modes, each pairing a name with a
 * variant number. Variants 0 and 1 print as their name. The no-argument constructor uses variant
 * 4, which prints with Object's default toString. writeTo emits the name through an Encoder, and
 * attach does nothing.
 */
package app.bridge;

public final class PrefixType implements Named, Prefixed {
    public static final PrefixType CRUNCHY_LEGACY;
    public static final PrefixType CRUNCHY_RAW;
    public static final PrefixType LEGACY_LEGACY;
    public static final PrefixType NO_PREFIX_LEGACY;
    public static final PrefixType NO_PREFIX_RAW;
    public static final PrefixType TINK_LEGACY;
    public static final PrefixType TINK_RAW;
    /**
     * Three constants use variant 0 (the RAW ones) and four use variant 1 (the LEGACY ones). Only
     * variants 0 and 1 are handled specially by toString.
     */
    public final int variant;

    /**
     * Mutable and not set by the no-argument constructor, so such instances have a null name until
     * it is assigned.
     */
    public String prefixName;

    @Override
    public String getPrefixName() {
        return this.prefixName;
    }

    @Override
    public String toString() {
        // Both handled variants return the plain name, so TINK_RAW and TINK_LEGACY print the same
        // text. Only the variant number tells them apart.
        switch (this.variant) {
            case 0:
                return this.prefixName;
            case 1:
                return this.prefixName;
            default:
                return super.toString();
        }
    }

    /**
     * The argument must be an Encoder, and any other type throws ClassCastException.
     */
    @Override // app.bridge.Prefixed
    public void writeTo(Object obj) {
        ((Encoder) obj).writeString(this.prefixName);
    }

    public PrefixType() {
        this.variant = 4;
    }

    @Override // app.bridge.Named
    public void attach(Writer writer) {
    }

    static {
        TINK_RAW = new PrefixType("TINK", 0);
        CRUNCHY_RAW = new PrefixType("CRUNCHY", 0);
        NO_PREFIX_RAW = new PrefixType("NO_PREFIX", 0);
        TINK_LEGACY = new PrefixType("TINK", 1);
        CRUNCHY_LEGACY = new PrefixType("CRUNCHY", 1);
        LEGACY_LEGACY = new PrefixType("LEGACY", 1);
        NO_PREFIX_LEGACY = new PrefixType("NO_PREFIX", 1);
    }

    public PrefixType(String prefixName, int variant) {
        this.variant = variant;
        this.prefixName = prefixName;
    }
}
