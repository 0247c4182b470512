package com.google.android.gms.ads;

import standin.ads.PlaceholderInterstitialActivity;

/**
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdActivity): shows the interstitial
 * that InterstitialAd.show opened and reports opening, the click (leaving the app) and closing to
 * its listener.
 */
public class AdActivity extends PlaceholderInterstitialActivity {
    private InterstitialAd ad;

    @Override
    protected boolean takeAd() {
        ad = InterstitialAd.showing;
        InterstitialAd.showing = null;
        return ad != null;
    }

    @Override
    protected String adText() {
        return "AdMob test interstitial";
    }

    @Override
    protected void onAdShown() {
        if (ad.adListener != null) {
            ad.adListener.onAdOpened();
        }
    }

    @Override
    protected void onAdClicked() {
        if (ad.adListener != null) {
            ad.adListener.onAdLeftApplication();
        }
    }

    @Override
    protected void onAdClosed() {
        if (ad.adListener != null) {
            ad.adListener.onAdClosed();
        }
    }
}
