package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Part of the Facebook Audience Network stand-in: the loading NativeAd and InterstitialAd share.
 * loadAd answers 0.3 s later on the main thread, to the listener set by then: a placeholder ad for
 * any placement id, no fill for an empty one.
 */
abstract class PlaceholderAd implements Ad {
    final Context context;
    private final String placementId;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean loaded;

    PlaceholderAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    abstract AdListener listener();

    public void loadAd() {
        loaded = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(placementId);
                AdListener listener = listener();
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(PlaceholderAd.this);
                } else {
                    listener.onError(PlaceholderAd.this, new AdError(AdError.NO_FILL_ERROR_CODE));
                }
            }
        }, 300);
    }

    public boolean isAdLoaded() {
        return loaded;
    }
}
