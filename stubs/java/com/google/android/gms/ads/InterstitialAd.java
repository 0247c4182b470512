package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import standin.ads.PlaceholderInterstitialActivity;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.InterstitialAd). loadAd
 * answers later on the main thread: a placeholder ad for any ad unit id, an invalid request for an
 * empty one. show opens AdActivity, which reports opening, the click (leaving the app) and closing
 * to the listener.
 */
public class InterstitialAd {
    static final long LOAD_MILLIS = 300;
    /**
     * The ad AdActivity shows.
     */
    static InterstitialAd showing;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(adUnitId);
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        }, LOAD_MILLIS);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = this;
        PlaceholderInterstitialActivity.start(context, AdActivity.class);
    }
}
