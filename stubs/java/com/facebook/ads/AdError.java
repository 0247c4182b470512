package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network 4.x (com.facebook.ads.AdError), with the SDK's error
 * codes.
 */
public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final int SERVER_ERROR_CODE = 2000;
    public static final int INTERNAL_ERROR_CODE = 2001;

    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
