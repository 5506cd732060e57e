/*
 * Keeps an optional Bundle alongside the superclass's saved state. writeToParcel writes the
 * superclass data first and then the bundle, and the Parcel constructor reads them back in that
 * same order.
 */
package app.bridge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundledSavedState extends ParcelableBase
{
    public Bundle bundle;
    public static final Parcelable.Creator<BundledSavedState> CREATOR = new CreatorFactory(9);

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeBundle(this.bundle);
    }

    public BundledSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    public BundledSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // The read must follow super(parcel, classLoader), because the bundle sits after the
        // superclass fields in the parcel.
        this.bundle = parcel.readBundle(classLoader);
    }
}
