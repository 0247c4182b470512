/*
 * Wraps an AdMob interstitial as a BaseAd. load requests an ad and sends load statistics,
 * AdmobAdListener turns SDK callbacks into stats, BaseAdListener calls and state changes, and show
 * displays a loaded ad. loading, displayingAd, retryCount and the base timestamps are shared
 * between these methods and the listener. While an ad is on screen, load and reload do nothing and
 * isLoaded reports true; closing the ad clears that state and, with auto-reload on, starts a new
 * load. Failures other than codes 1 and 2 are timestamped in preferences, so isAdLocked can report
 * the ad as locked for remotely configured periods.
 */
package co.mellevel.lib.ad.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Admob全屏广告
 */
public class AdmobFullAd extends BaseAd {
    private String adId;
    /**
     * When true, onAdClosed starts a new load right after the ad is dismissed.
     */
    private boolean isAutoReload;
    private InterstitialAd admobFullAd; //admob全屏广告
    private boolean loading = false;
    /**
     * Counts retries after error code 1 or 2. It is capped at one and set back to zero only in
     * onAdLoaded.
     */
    private int retryCount = 0;
    /**
     * Set in onAdOpened and cleared in onAdClosed. While set, load and reload return at once and
     * isLoaded is true.
     */
    private boolean displayingAd = false;

    public AdmobFullAd(Context context, String adId, boolean isAutoReload) {
        this.context = context;
        this.adId = adId;
        this.isAutoReload = isAutoReload;
        init();
    }

    /**
     * Builds a fresh InterstitialAd with its own listener and clears the load state. Any ad held
     * by the previous instance is discarded.
     */
    private void init() {
        admobFullAd = new InterstitialAd(context);
        admobFullAd.setAdUnitId(adId);
        admobFullAd.setAdListener(new AdmobAdListener());
        loading = false;
        loadedTimeStamp = 0;
        startLoadTimeStamp = 0;
    }

    @Override
    public String getAdId() {
        return this.adId;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load() {
        if (displayingAd) return;
        // When the base reports the cached ad expired, a new InterstitialAd replaces the old one
        // before the request.
        if (isAdCachedExpired()) {
            init();
        }
        try {
            loading = true;
            // The listener is cleared on every load, so a caller that wants callbacks must set it
            // after calling load. onAdFailedToLoad saves and restores it around its retry for this
            // reason.
            adListener = null;
            admobFullAd.loadAd(new AdRequest.Builder().build());
            // With a load scene set, the load event carries load_info as scene_admob_vpn or
            // scene_admob_normal. For example, scene splash on a VPN gives splash_admob_vpn.
            String loadScene = getLoadScene();
            if (TextUtils.isEmpty(loadScene)) {
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
            } else {
                Map<String, String> details = new HashMap<>();
                if (isVpnConnected()) {
                    details.put("load_info", loadScene + "_" + "admob" + "_vpn");
                } else {
                    details.put("load_info", loadScene + "_" + "admob" + "_normal");
                }
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform(), details);
            }

            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", userInfo);
            Util.reportAdLoadStat(context);

            // onAdLoaded subtracts this start time to report how long the load took.
            startLoadTimeStamp = System.currentTimeMillis();
            loadedTimeStamp = 0;
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_admob_full_ad_load_exception", e.getMessage());
            }
            // A request that throws leaves no load running, so isLoading is false again.
            loading = false;
        }
    }

    @Override
    public boolean show() {
        // Checks only the SDK's loaded flag and returns false when no ad is ready, so the caller
        // learns from the return value whether anything was shown.
        if (admobFullAd != null && admobFullAd.isLoaded()) {
            admobFullAd.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isLoaded() {
        // While an ad is on screen it counts as loaded. Otherwise it needs an SDK-loaded ad that
        // the base does not consider expired.
        if (displayingAd) return true;
        if (admobFullAd == null || !admobFullAd.isLoaded() || isAdCachedExpired()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        if (displayingAd) return;
        // reload always starts from a new InterstitialAd, whereas load rebuilds only on expiry.
        init();
        load();
    }

    @Override
    public boolean isAdLocked() {
        // Each lock lasts the configured seconds from the stored failure time. A missing config or
        // key gives 0 seconds and no lock, and an absent timestamp reads as 0, so the elapsed time
        // is huge. For example, lock_secs_no_fill 600 and a no-fill stored 120 s ago gives 120 <
        // 600, so the ad is locked. The keys adId/3 and adId/0 are the ones onAdFailedToLoad
        // writes.
        JSONObject adLoadErrLimitCfg = FirebaseConfigManager.getFirebaseConfigs("ad_load_error_limits");
        if (adLoadErrLimitCfg != null) {
            JSONObject admobCfg = adLoadErrLimitCfg.optJSONObject("admob");
            if (admobCfg != null) {
                //无填充错误
                int noFillLockSecs = admobCfg.optInt("lock_secs_no_fill", 0);
                long noFillTime = Util.getPres(context).getLong(getAdId() + "/3", 0);
                if ((System.currentTimeMillis() - noFillTime) / 1000 < noFillLockSecs) {
                    return true;
                }

                //内部错误
                int internalErrorLockSecs = admobCfg.optInt("lock_secs_internal_error", 0);
                long internalErrorTime = Util.getPres(context).getLong(getAdId() + "/0", 0);
                if ((System.currentTimeMillis() - internalErrorTime) / 1000 < internalErrorLockSecs) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getPlatform() {
        return "full_admob";
    }

    private class AdmobAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            loadedTimeStamp = System.currentTimeMillis();
            // The duration is in milliseconds. For example, a load started at 10000 and finished
            // at 12500 reports 2500.
            onLoadedStat(AdmobFullAd.this, loadedTimeStamp - startLoadTimeStamp);

            retryCount = 0;
            loading = false;
            if (adListener != null) {
                adListener.onLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            onLoadErrorStat(AdmobFullAd.this, errorCode);
            // Codes 1 and 2 are retried once and never recorded. Other codes are stored for
            // isAdLocked. retryCount resets only on a successful load. A retry keeps the load
            // going, and the caller's listener hears its outcome.
            if (errorCode == 2 || errorCode == 1) {
                if (retryCount < 1) {
                    retryCount++;
                    // load clears adListener, so the listener is saved here and put back after the
                    // retry request starts.
                    BaseAdListener listener = adListener;
                    load();
                    adListener = listener;
                    return;
                }
            } else {
                // The key is adId/code, for example adId/3, which isAdLocked reads back.
                Util.getPres(context).edit().putLong(getAdId() + "/" + errorCode, System.currentTimeMillis()).apply();
            }

            loading = false;
            if (adListener != null) {
                adListener.onError();
            }
            // Once this ad has given up, control passes to the base class's loadPlacementNextAd.
            loadPlacementNextAd();
        }

        @Override
        public void onAdOpened() {
            displayingAd = true;
            // This static flag is shared with FbFullAd, so other code can tell that a full-screen
            // ad is on screen.
            AdConfigManager.fullAdDisplaying = true;

            String loadScene = getLoadScene();
            if (TextUtils.isEmpty(loadScene)) {
                onAdDisplayedStat(AdmobFullAd.this);
            } else {
                Map<String, String> details = new HashMap<>();
                if (isVpnConnected()) {
                    details.put("load_info", loadScene + "_" + "admob" + "_vpn");
                } else {
                    details.put("load_info", loadScene + "_" + "admob" + "_normal");
                }
                onAdDisplayedStat(AdmobFullAd.this, details);
            }

            if (adListener != null) {
                adListener.onAdDisplayed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the app is what gets counted as the click.
            onClickStat(AdmobFullAd.this);

            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onAdClosed() {
            // Zeroing loadedTimeStamp marks the shown ad as used before any auto-reload.
            loadedTimeStamp = 0;
            displayingAd = false;
            AdConfigManager.fullAdDisplaying = false;
            onCloseStat(AdmobFullAd.this);

            if (adListener != null) {
                adListener.onClose();
            }

            if (isAutoReload) {
                if (adListener != null) {
                    // onAutoReload runs before load, and load then clears adListener. The caller
                    // must set a listener again to hear the reload's result.
                    adListener.onAutoReload(AdmobFullAd.this);
                }
                load();
            }
        }
    }
}
