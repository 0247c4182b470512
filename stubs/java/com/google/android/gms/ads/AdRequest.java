package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.AdRequest). The error
 * codes its listeners get: 0 internal error, 1 invalid request, 2 network error, 3 no fill.
 */
public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
