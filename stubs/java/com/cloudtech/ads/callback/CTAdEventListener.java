package com.cloudtech.ads.callback;

import com.cloudtech.ads.core.CTNative;
import com.cloudtech.ads.vo.AdsNativeVO;

/**
 * Stand-in for the CloudTech ad SDK (com.cloudtech.ads.callback.CTAdEventListener).
 */
public interface CTAdEventListener {
    void onStartLandingPageFail(CTNative ad);

    void onAdviewIntoLandpage(CTNative ad);

    void onAdviewDismissedLandpage(CTNative ad);

    void onAdviewGotAdSucceed(CTNative ad);

    void onAdviewGotAdFail(CTNative ad);

    void onAdviewClosed(CTNative ad);

    void onAdviewClicked(CTNative ad);

    void onInterstitialLoadSucceed(CTNative ad);

    void onAdviewDestroyed(CTNative ad);

    void onAdsVoGotAdSucceed(AdsNativeVO advo);
}
