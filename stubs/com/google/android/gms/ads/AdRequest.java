/*
 * Plain stand-in for the ad SDK's AdRequest (ad services are not rebuilt here): carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
