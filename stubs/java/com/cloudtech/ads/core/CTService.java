package com.cloudtech.ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cloudtech.ads.callback.CTAdEventListener;
import com.cloudtech.ads.enums.CTImageRatioType;

/**
 * Stand-in for the CloudTech ad SDK (com.cloudtech.ads.core.CTService). getAdvanceNative returns
 * the ad at once and reports it later on the main thread: loaded with a placeholder for any slot
 * id, failed for an empty one.
 */
public class CTService {
    private static final long LOAD_MILLIS = 300;

    public static void init(Context context, String slotId) {
    }

    public static CTAdvanceNative getAdvanceNative(final String slotId, Context context, CTImageRatioType ratioType,
                                                   CTAdEventListener listener) {
        final CTAdvanceNative ad = new CTAdvanceNative(context, listener);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ad.loaded = !TextUtils.isEmpty(slotId);
                if (ad.loaded) {
                    ad.listener.onAdviewGotAdSucceed(ad);
                } else {
                    ad.listener.onAdviewGotAdFail(ad);
                }
            }
        }, LOAD_MILLIS);
        return ad;
    }
}
