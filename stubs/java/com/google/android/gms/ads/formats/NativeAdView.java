package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.formats.NativeAdView): the
 * frame a native ad is shown in. Once it has the ad, a click on its call-to-action view reaches the
 * ad's listener.
 */
public class NativeAdView extends FrameLayout {
    private View callToActionView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setNativeAd(final NativeAd ad) {
        if (callToActionView != null) {
            callToActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ad.adListener != null) {
                        ad.adListener.onAdLeftApplication();
                    }
                }
            });
        }
    }
}
