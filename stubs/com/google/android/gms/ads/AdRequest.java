// Stand-in for the Google Mobile Ads SDK (not rebuilt): only the members this app calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
