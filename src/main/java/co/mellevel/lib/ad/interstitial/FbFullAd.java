/*
 * Wraps a Facebook Audience Network interstitial as a BaseAd, following the same load, show and
 * callback flow as AdmobFullAd. load requests an ad and sends stats, FbAdListener turns SDK
 * callbacks into stats, listener calls and shared state, and dismissal can trigger a new load. A
 * request is made only when Util reported the Facebook app installed at construction; otherwise
 * load hands over straight to the placement's next ad. Failures other than code 1000 are
 * timestamped in preferences and checked by isAdLocked against four remotely configured lock
 * periods.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Facebook全屏广告
 */
public class FbFullAd extends BaseAd {
    private String adId;
    private InterstitialAd fbFullAd; //facebook全屏广告
    private boolean loading = false;
    private boolean isAutoReload;
    private int retryCount = 0;
    /**
     * Checked once in the constructor and not refreshed afterwards.
     */
    private boolean fbInstalled;
    /**
     * Set in onInterstitialDisplayed and cleared on dismissal. While set, load returns at once and
     * isLoaded is true.
     */
    private boolean displayingAd = false;

    public FbFullAd(Context context, String adId, boolean isAutoReload) {
        this.context = context;
        this.adId = adId;
        fbInstalled = Util.isFacebookInstalled(context);
        this.isAutoReload = isAutoReload;
        init();
    }

    /**
     * Called only from the constructor, so reload and later loads reuse this same InterstitialAd.
     */
    private void init() {
        fbFullAd = new InterstitialAd(context, adId);
        fbFullAd.setAdListener(new FbAdListener());
        loading = false;
        loadedTimeStamp = 0;
        startLoadTimeStamp = 0;
    }

    @Override
    public String getAdId() {
        return this.adId;
    }

    @Override
    public void load() {
        if (displayingAd) return;
        if (fbInstalled) {
            try {
                loading = true;
                // Callbacks reach only a listener set after this call. The retry in onError saves
                // and restores the listener around its own load.
                adListener = null;
                fbFullAd.loadAd();
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());

                Map<String, String> userInfo = new HashMap<>();
                userInfo.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", userInfo);
                Util.reportAdLoadStat(context);

                startLoadTimeStamp = System.currentTimeMillis();
                loadedTimeStamp = 0;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.onEvent(context, "sdk100_fb_full_ad_load_exception", e.getMessage());
                }
                loading = false;
            }
        } else {
            // Without the Facebook app no request is made, so loading stays false.
            loadPlacementNextAd();
        }
    }

    @Override
    public boolean show() {
        // Goes through isLoaded, which includes the cache-expiry check. An exception from the
        // SDK's show is sent as a stat and turned into false.
        if (isLoaded()) {
            try {
                fbFullAd.show();
                return true;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.onEvent(context, "sdk101_fb_full_ad_show_exception", e.getMessage());
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // While an ad is displayed it counts as loaded. Otherwise it needs an SDK-loaded ad that
        // the base does not consider expired.
        if (displayingAd) return true;
        if (fbFullAd == null || !fbFullAd.isAdLoaded() || isAdCachedExpired()) {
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
        // Just calls load on the existing InterstitialAd, without the rebuild that
        // AdmobFullAd.reload does.
        load();
    }

    @Override
    public boolean isAdLocked() {
        // Four locks are checked in order. Each is true while fewer than the configured seconds
        // have passed since the matching stored failure, and missing config gives 0 seconds and no
        // lock. The keys match those onError writes. For example, lock_secs_server_error 300 and a
        // server error 400 s ago gives 400 < 300, which is false, so the next check runs.
        JSONObject adLoadErrLimitCfg = FirebaseConfigManager.getFirebaseConfigs("ad_load_error_limits");
        if (adLoadErrLimitCfg != null) {
            JSONObject fbCfg = adLoadErrLimitCfg.optJSONObject("facebook");
            if (fbCfg != null) {
                //频繁加载
                long loadErrorTime = Util.getPres(context).getLong(getAdId() + "/1002", 0);
                int frequentlyLoadLockSecs = fbCfg.optInt("lock_secs_frequent_load", 0);
                if ((System.currentTimeMillis() - loadErrorTime) / 1000 < frequentlyLoadLockSecs) {
                    return true;
                }

                //服务器错误
                int serverErrorLockSecs = fbCfg.optInt("lock_secs_server_error", 0);
                long serverErrorTime = Util.getPres(context).getLong(getAdId() + "/" + AdError.SERVER_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - serverErrorTime) / 1000 < serverErrorLockSecs) {
                    return true;
                }

                //无填充错误
                int noFillLockSecs = fbCfg.optInt("lock_secs_no_fill", 0);
                long noFillTime = Util.getPres(context).getLong(getAdId() + "/" + AdError.NO_FILL_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - noFillTime) / 1000 < noFillLockSecs) {
                    return true;
                }

                //内部错误
                int internalErrorLockSecs = fbCfg.optInt("lock_secs_internal_error", 0);
                long internalErrorTime = Util.getPres(context).getLong(getAdId() + "/" + AdError.INTERNAL_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - internalErrorTime) / 1000 < internalErrorLockSecs) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases the current SDK ad. Nothing in this class calls it.
     */
    public void destroy() {
        if (fbFullAd != null) {
            fbFullAd.destroy();
        }
    }

    @Override
    public String getPlatform() {
        return "full_fb";
    }

    @Override
    public boolean isIpSensitive() {
        return false;
    }

    private class FbAdListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            displayingAd = true;
            // This static flag is shared with AdmobFullAd, so other code can tell that a
            // full-screen ad is on screen.
            AdConfigManager.fullAdDisplaying = true;

            if (adListener != null) {
                adListener.onAdDisplayed();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Zeroing loadedTimeStamp marks the shown ad as used before any auto-reload.
            loadedTimeStamp = 0;
            displayingAd = false;
            AdConfigManager.fullAdDisplaying = false;

            onCloseStat(FbFullAd.this);

            if (adListener != null) {
                adListener.onClose();
            }

            if (isAutoReload) {
                if (adListener != null) {
                    // onAutoReload runs before load, and load then clears adListener. The caller
                    // must set a listener again to hear the reload's result.
                    adListener.onAutoReload(FbFullAd.this);
                }
                load();
            }
        }

        @Override
        public void onError(Ad ad, AdError e) {
            onLoadErrorStat(FbFullAd.this, e.getErrorCode());
            // Error 1000 is retried once and not recorded. retryCount resets only on a successful
            // load. Other codes are timestamped for isAdLocked. A retry keeps the load going, and
            // the caller's listener hears its outcome.
            if (e.getErrorCode() == 1000) {
                if (retryCount < 1) {
                    retryCount++;
                    // load clears adListener, so the listener is saved here and restored after the
                    // retry starts.
                    BaseAdListener listener = adListener;
                    load();
                    adListener = listener;
                    return;
                }
            } else {
                // The key is adId/code, for example adId/1002 after a frequent-load error, and
                // isAdLocked reads it back.
                Util.getPres(context).edit().putLong(getAdId() + "/" + e.getErrorCode(), System.currentTimeMillis()).apply();
            }

            loading = false;
            if (adListener != null) {
                adListener.onError();
            }
            // Once this ad has given up, control passes to the base class's loadPlacementNextAd.
            loadPlacementNextAd();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loadedTimeStamp = System.currentTimeMillis();
            // The load duration is in milliseconds, for example 12500 − 10000 = 2500.
            onLoadedStat(FbFullAd.this, loadedTimeStamp - startLoadTimeStamp);

            retryCount = 0;
            loading = false;
            if (adListener != null) {
                adListener.onLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            onClickStat(FbFullAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The displayed stat is sent from this impression callback, so onInterstitialDisplayed
            // sends none.
            onAdDisplayedStat(FbFullAd.this);
        }
    }
}
