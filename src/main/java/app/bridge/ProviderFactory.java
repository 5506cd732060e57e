/*
 * Supplies one object chosen by type. It reads the shared source value and casts it to the kind
 * that type expects, so a mismatch throws ClassCastException. Type 0 returns the value itself
 * after a non-null check. Types 1–3 and any other number each wrap the value in a new provider on
 * every call, with 28 and 3 as fixed arguments for types 1 and 3.
 */
package app.bridge;

public final class ProviderFactory implements Supplier {
    public final int type;
    public final SourceHolder source;

    public ProviderFactory(SourceHolder sourceHolder, int type) {
        this.type = type;
        this.source = sourceHolder;
    }

    @Override
    public final Object zzb() {
        switch (this.type) {
            case 0:
                ValidatedProvider validatedProvider = (ValidatedProvider) this.source.value;
                // A null value fails here, before it is returned.
                Assertions.checkNotNull(validatedProvider);
                return validatedProvider;
            case 1:
                InfoSource infoSource = (InfoSource) this.source.value;
                return new ContentInfoBuilderApi31(infoSource, 28);
            case 2:
                ServiceSource serviceTask = (ServiceSource) this.source.value;
                return new ServiceProvider(serviceTask);
            case 3:
                ClockSource clockSource = (ClockSource) this.source.value;
                return new ClockProvider(clockSource, 3);
            default:
                // Any type outside 0–3 falls through to this default provider.
                DefaultSource defaultSource = (DefaultSource) this.source.value;
                return new DefaultProvider(defaultSource);
        }
    }
}
