/*
 * Immutable holder for one ad response: the request id, a signals string, the response JSON, a
 * test flag, and the version string copied out of the given version parcel.
 */
package app.bridge;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import org.json.JSONObject;

public final class AdResponseInfo {

    public final boolean isTest;
    public final String signals;

    public final String afmaVersion;
    public final JSONObject responseJson;
    public final String requestId;

    public AdResponseInfo(String requestId, VersionInfoParcel version, String signals, JSONObject r, boolean isTest) {
        // Only afmaVersion is kept from the version parcel, and a null version throws here.
        this.afmaVersion = version.afmaVersion;
        this.responseJson = r;
        this.requestId = requestId;
        this.signals = signals;
        this.isTest = isTest;
    }
}
