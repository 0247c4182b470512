package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.formats.NativeAppInstallAd).
 */
public class NativeAppInstallAd extends NativeAd {
    /**
     * Unlike the SDK's abstract class, this one can be constructed directly.
     */
    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction, Image icon, Image image, AdListener adListener) {
        super(headline, body, callToAction, icon, image, adListener);
    }

    public Image getIcon() {
        return icon;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
