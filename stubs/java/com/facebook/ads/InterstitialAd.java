package com.facebook.ads;

import android.content.Context;

import standin.ads.PlaceholderInterstitialActivity;

/**
 * Stand-in for Facebook Audience Network 4.x (com.facebook.ads.InterstitialAd). It loads as
 * PlaceholderAd says; show opens AudienceNetworkActivity, which reports display, impression, click
 * and dismissal to the listener.
 */
public class InterstitialAd extends PlaceholderAd {
    /**
     * The ad AudienceNetworkActivity shows.
     */
    static InterstitialAd showing;

    InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        adListener = listener;
    }

    @Override
    AdListener listener() {
        return adListener;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        showing = this;
        PlaceholderInterstitialActivity.start(context, AudienceNetworkActivity.class);
        return true;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
