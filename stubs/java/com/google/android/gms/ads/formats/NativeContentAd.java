package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.formats.NativeContentAd).
 */
public class NativeContentAd extends NativeAd {
    /**
     * Unlike the SDK's abstract class, this one can be constructed directly.
     */
    public NativeContentAd(CharSequence headline, CharSequence body, CharSequence callToAction, Image logo, Image image, AdListener adListener) {
        super(headline, body, callToAction, logo, image, adListener);
    }

    public Image getLogo() {
        return icon;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
