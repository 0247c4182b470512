package com.duapps.ad;

/**
 * Stand-in for the DU ad SDK's DuAdListener.
 */
public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
