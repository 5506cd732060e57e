/*
 * Parcelable result that carries an account-accessor binder, a connection result and two flags.
 * writeToParcel writes the five fields as numbered safe-parcel fields. equals compares the
 * connection results first, then the accessor interfaces obtained from each side's binder.
 */
package app.bridge;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class AccountAccessResponse extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AccountAccessResponse> CREATOR = new ParcelCreatorFactory(6);
    public final int versionCode;
    public final IBinder accountAccessorBinder;
    public final ConnectionResult connectionResult;
    public final boolean saveDefaultAccount;
    public final boolean fromCrossClientAuth;

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountAccessResponse)) {
            return false;
        }
        AccountAccessResponse accountAccessResponse = (AccountAccessResponse) o;
        // The connection result is compared first and must be non-null on this side, or this call
        // throws a NullPointerException.
        if (!this.connectionResult.equals(accountAccessResponse.connectionResult)) {
            return false;
        }

        // Each binder is turned into an IAccountAccessor. A binder in the same process returns its
        // local interface, any other binder is wrapped in a proxy, and a null binder stays null.
        IBinder iBinder = this.accountAccessorBinder;
        IAccountAccessor accountAccessorProxy;
        if (iBinder == null) {
            accountAccessorProxy = null;
        } else {
            int i = Versions.code;
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            accountAccessorProxy = queryLocalInterface instanceof IAccountAccessor
                    ? (IAccountAccessor) queryLocalInterface
                    : new AccountAccessorProxy(iBinder, "com.google.android.gms.common.internal.IAccountAccessor", 1);
        }

        // The other side's binder goes through the same conversion, so both values passed to the
        // comparison are built the same way.
        IBinder iBinder2 = accountAccessResponse.accountAccessorBinder;
        IAccountAccessor accountAccessorProxy2;
        if (iBinder2 == null) {
            accountAccessorProxy2 = null;
        } else {
            int i2 = Versions.code;
            IInterface queryLocalInterface2 = iBinder2.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            accountAccessorProxy2 = queryLocalInterface2 instanceof IAccountAccessor
                    ? (IAccountAccessor) queryLocalInterface2
                    : new AccountAccessorProxy(iBinder2, "com.google.android.gms.common.internal.IAccountAccessor", 1);
        }

        // The result depends only on how the helper compares the two accessor objects. The version
        // code and both flags play no part in equality.
        return EditTextUtils.areEqual(accountAccessorProxy, accountAccessorProxy2);
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written with ids 1 to 5 in declaration order. The int and the two booleans
        // each get a 4-byte field header, and booleans are stored as 1 or 0.
        int header = SafeParcelWriter.beginObject(20293, dest);
        int version = this.versionCode;
        SafeParcelWriter.writeFieldHeader(dest, 1, 4);
        dest.writeInt(version);
        SafeParcelWriter.writeBinder(dest, 2, this.accountAccessorBinder);
        SafeParcelWriter.writeParcelable(dest, 3, this.connectionResult, flags);
        boolean saveDefault = this.saveDefaultAccount;
        SafeParcelWriter.writeFieldHeader(dest, 4, 4);
        dest.writeInt(saveDefault ? 1 : 0);
        boolean crossClient = this.fromCrossClientAuth;
        SafeParcelWriter.writeFieldHeader(dest, 5, 4);
        dest.writeInt(crossClient ? 1 : 0);
        // Closes the object opened by beginObject, using the header position it returned.
        SafeParcelWriter.finishObject(header, dest);
    }

    /**
     * Stores every value as given with no checks. equals later needs connectionResult to be
     * non-null.
     */
    public AccountAccessResponse(int versionCode, IBinder accountAccessorBinder, ConnectionResult connectionResult,
            boolean saveDefaultAccount, boolean fromCrossClientAuth) {
        this.versionCode = versionCode;
        this.accountAccessorBinder = accountAccessorBinder;
        this.connectionResult = connectionResult;
        this.saveDefaultAccount = saveDefaultAccount;
        this.fromCrossClientAuth = fromCrossClientAuth;
    }
}
