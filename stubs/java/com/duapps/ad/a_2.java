package com.duapps.ad;

/**
 * Stand-in for the DU ad SDK's AdError, under the name the project imports (com.duapps.ad.a_2).
 * a() is getErrorCode.
 */
public class a_2 {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;

    public a_2(int errorCode) {
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
