package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.AdLoader), the native
 * "advanced" ad loader. loadAd answers later on the main thread: an app-install placeholder ad when
 * that format was asked for, else a content one; an empty ad unit id gets an invalid request.
 */
public class AdLoader {
    private final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * The request is ignored here, unlike in the SDK, where the request carries the targeting sent
     * with the ad call; any non-empty ad unit id gets a fill.
     */
    public void loadAd(AdRequest request) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(builder.adUnitId)) {
                    if (builder.adListener != null) {
                        builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                // The assets are the app's own drawables, not images served for the ad unit.
                String res = "android.resource://" + builder.context.getPackageName() + "/drawable/";
                NativeAd.Image icon = new NativeAd.Image(Uri.parse(res + "standin_ad_icon"));
                NativeAd.Image image = new NativeAd.Image(Uri.parse(res + "standin_ad_image"));
                // When both formats are asked for, app-install always wins here.
                if (builder.appInstallListener != null) {
                    builder.appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd("AdMob test app",
                            "A placeholder app-install ad from the AdMob stand-in.", "Install", icon, image, builder.adListener));
                } else if (builder.contentListener != null) {
                    builder.contentListener.onContentAdLoaded(new NativeContentAd("AdMob test content",
                            "A placeholder content ad from the AdMob stand-in.", "Open", icon, image, builder.adListener));
                }
            }
        }, InterstitialAd.LOAD_MILLIS);
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
