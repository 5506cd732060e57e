/*
 * Supplies the VersionInfoParcel stored in a ValueHolder, reading the holder on each call so later
 * changes to its value are seen. getVersionInfo and get return the same object, and both pass it
 * through Assertions.checkNotNull.
 */
package app.bridge;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

public final class VersionInfoSupplier implements Supplier {
    public final ValueHolder holder;

    public VersionInfoSupplier(ValueHolder valueHolder) {
        this.holder = valueHolder;
    }

    public final VersionInfoParcel getVersionInfo() {
        VersionInfoParcel versionInfoParcel = (VersionInfoParcel) this.holder.value;
        Assertions.checkNotNull(versionInfoParcel);
        return versionInfoParcel;
    }

    @Override
    public final Object get() {
        VersionInfoParcel versionInfoParcel = (VersionInfoParcel) this.holder.value;
        Assertions.checkNotNull(versionInfoParcel);
        return versionInfoParcel;
    }
}
