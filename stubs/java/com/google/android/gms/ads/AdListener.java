package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.AdListener): callbacks with
 * empty defaults.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
