/*
 * Hands out one of the values held by a ConfigHolder, with the kind code picking which field or
 * factory call get returns.
 */
package app.bridge;

public final class DataSupplier implements Supplier {
    public final int kind;
    public final ConfigHolder source;

    public DataSupplier(ConfigHolder source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * Returns the same config as get does for kind 0, whatever kind this instance holds.
     */
    public AdConfig getConfig() {
        AdConfig adConfig = (AdConfig) this.source.config;
        Assertions.checkNotNull(adConfig);
        return adConfig;
    }

    @Override
    public final Object get() {
        // Kind 0 and any value outside 0 to 2 pass their result through Assertions.checkNotNull.
        // Kind 1 returns the name cast to String, and kind 2 calls create on every get.
        switch (this.kind) {
            case 0:
                AdConfig adConfig = (AdConfig) this.source.config;
                Assertions.checkNotNull(adConfig);
                return adConfig;
            case 1:
                return (String) this.source.name;
            case 2:
                return this.source.create();
            default:
                AdUnit adUnit = (AdUnit) this.source.adUnit;
                Assertions.checkNotNull(adUnit);
                return adUnit;
        }
    }
}
