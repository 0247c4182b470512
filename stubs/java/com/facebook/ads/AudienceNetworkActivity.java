package com.facebook.ads;

import standin.ads.PlaceholderInterstitialActivity;

/**
 * Stand-in for Facebook Audience Network 4.x (com.facebook.ads.AudienceNetworkActivity): shows the
 * interstitial that InterstitialAd.show opened and reports display, impression, click and
 * dismissal to its listener.
 */
public class AudienceNetworkActivity extends PlaceholderInterstitialActivity {
    private InterstitialAd ad;

    @Override
    protected boolean takeAd() {
        ad = InterstitialAd.showing;
        InterstitialAd.showing = null;
        return ad != null;
    }

    @Override
    protected String adText() {
        return "Audience Network test interstitial";
    }

    @Override
    protected void onAdShown() {
        if (ad.adListener != null) {
            ad.adListener.onInterstitialDisplayed(ad);
            ad.adListener.onLoggingImpression(ad);
        }
    }

    @Override
    protected void onAdClicked() {
        if (ad.adListener != null) {
            ad.adListener.onAdClicked(ad);
        }
    }

    @Override
    protected void onAdClosed() {
        if (ad.adListener != null) {
            ad.adListener.onInterstitialDismissed(ad);
        }
    }
}
