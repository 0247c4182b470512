/*
 * Abstract base for one ad unit within a placement. Subclasses implement load, reload, show and
 * the status checks. This class keeps the shared state: placement name, listener, cache lifetime,
 * load strategy and timestamps. It also sends stats through Util.statAd and StatAgent. Freshness
 * compares loadedTimeStamp, which only a subclass can set, against the lifetime given to
 * setAdCachedTime. With a serial strategy, loadPlacementNextAd starts the next ad in AdLoader's
 * list for the placement, which forms a chain.
 */
package co.mellevel.lib.ad.base;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.interstitial.AdmobFullAd;
import co.mellevel.lib.ad.interstitial.FbFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * it's an abstract class defining the ad behavior
 */
public abstract class BaseAd {
    protected Context context;
    public BaseAdListener adListener;
    private String placementName;
    /**
     * -1 means no cache limit. setAdCachedTime stores either a positive millisecond value or -1.
     */
    private long cachedMillis = -1L;
    private static final long FB_AD_CACHE_EXPIRATION = 30 * 60 * 1000L;
    /**
     * The default PARALLEL_LOAD makes loadPlacementNextAd do nothing until a serial strategy is
     * set.
     */
    private AD_STRATEGY adStrategy = AD_STRATEGY.PARALLEL_LOAD;
    protected long startLoadTimeStamp = 0L;
    /**
     * This stays 0 until a subclass assigns it. isAdCachedExpired treats 0 as not expired.
     */
    protected long loadedTimeStamp = 0L;
    private boolean vpnConnected = false;
    private String loadScene;

    public void setVpnConnected(boolean vpnConnected) {
        this.vpnConnected = vpnConnected;
    }

    public boolean isVpnConnected() {
        return vpnConnected;
    }

    public void setLoadScene(String loadScene) {
        this.loadScene = loadScene;
    }

    protected String getLoadScene() {
        return loadScene;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public BaseAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(BaseAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Only SERIAL_LOAD and SERIAL_RELOAD change behaviour in this class. Both parallel values
     * leave loadPlacementNextAd inert.
     */
    public enum AD_STRATEGY {
        SERIAL_LOAD,
        PARALLEL_LOAD,
        SERIAL_RELOAD,
        PARALLEL_RELOAD
    }

    /**
     * load the ad
     */
    public abstract void load();

    /**
     * reload the ad
     */
    public abstract void reload();

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    public abstract boolean show();

    public abstract String getAdId();

    public abstract String getPlatform();

    /**
     * @return if loading is currently locked
     */
    public boolean isAdLocked() {
        // loadPlacementNextAd skips any ad that returns true here and moves on to the next entry.
        return false;
    }

    /**
     * is related to ip address
     *
     * @return true => the target ad is sensitive to the ip address
     * false => the target ad is not related to ip address
     */
    public boolean isIpSensitive() {
        return true;
    }

    protected void onCloseStat(BaseAd baseAd) {
        Util.statAd(context, StatName.SDK100_AD_CLOSE, baseAd.placementName, baseAd.getPlatform());
    }

    protected void onClickStat(BaseAd baseAd) {
        Util.statAd(context, StatName.SDK100_AD_CLICK, baseAd.placementName, baseAd.getPlatform());
        // Only AdmobAdvancedNativeAd and AdmobFullAd record the click time. It goes into app.prefs
        // and overwrites any earlier value.
        if (baseAd instanceof AdmobAdvancedNativeAd || baseAd instanceof AdmobFullAd) {
            // record the click timestamp
            context.getSharedPreferences(AdInstalledBroadcastReceiver.PREF_FILE, Context.MODE_PRIVATE).edit().putLong(AdInstalledBroadcastReceiver.PREF_KEY_AD_CLICK_TIME_STAMP, System.currentTimeMillis()).apply();
        }
    }

    public void setAdCachedTime(int minutes) {
        // For example, 5 minutes gives 5 * 60 * 1000L = 300000 ms. Zero or a negative value stores
        // -1, which turns expiry off.
        if (minutes > 0) {
            cachedMillis = minutes * 60 * 1000L;
        } else {
            cachedMillis = -1L;
        }
    }

    public void setAdStrategy(AD_STRATEGY adStrategy) {
        this.adStrategy = adStrategy;
    }

    protected void onLoadedStat(BaseAd baseAd, long usedTime) {
        Map<String, String> params = null;
        // The time bucket is added only when usedTime is not -1 and the country code is "US";
        // otherwise params stays null. The bucket is keyed getPlatform() + "/US".
        if (usedTime != -1 && TextUtils.equals("US", Util.getCountryCode(context))) {
            params = new HashMap<>();
            params.put(getPlatform() + "/US", formatUsedTime(usedTime));
        }
        Util.reportAdLoadedStat(context);
        Util.statAd(context, StatName.SDK100_AD_LOADED, baseAd.placementName, baseAd.getPlatform(), params);
    }

    /**
     * @param usedTime use time in milliseconds
     * @return formatted readable string
     */
    private String formatUsedTime(long usedTime) {
        // Each bucket includes its upper bound: 1000 gives "<=1s", 1001 gives "<=2s", 5000 gives
        // "<=6s" and 9001 gives ">9s".
        if (usedTime <= 1000L) {
            return "<=1s";
        } else if (usedTime <= 2 * 1000) {
            return "<=2s";
        } else if (usedTime <= 3 * 1000) {
            return "<=3s";
        } else if (usedTime <= 4 * 1000) {
            return "<=4s";
        } else if (usedTime <= 6 * 1000) {
            return "<=6s";
        } else if (usedTime <= 9 * 1000) {
            return "<=9s";
        }
        return ">9s";
    }

    protected void onLoadErrorStat(BaseAd baseAd, int errorCode) {
        Util.statAd(context, StatName.SDK100_AD_LOAD_FAILED, baseAd.placementName, baseAd.getPlatform(), errorCode);
    }

    protected void onAdDisplayedStat(BaseAd baseAd) {
        onAdDisplayedStat(baseAd, null);
    }

    /**
     * @param baseAd
     * @param contentRequestParams the params used for stat ad display event
     */
    protected void onAdDisplayedStat(BaseAd baseAd, Map<String, String> contentRequestParams) {
        // SDK100_AD_SHOW_ALL is counted once per display, whatever the placement, before the
        // per-placement show event.
        StatAgent.onEvent(context, StatName.SDK100_AD_SHOW_ALL);
        Util.statAd(context, StatName.SDK100_AD_SHOW, baseAd.placementName, baseAd.getPlatform(), contentRequestParams);
    }

    /**
     * Facebook ads get a default cached expiration time when none is set
     *
     * @return true => the ad has expired and will be discarded,
     * false => the ad is still fresh
     */
    public boolean isAdCachedExpired() {
        // An FbFullAd or FbNativeAd without a positive lifetime gets 30 minutes written into
        // cachedMillis. If setAdCachedTime(0) later resets it to -1, the next call here sets 30
        // minutes again.
        if (cachedMillis <= 0 && (this instanceof FbFullAd || this instanceof FbNativeAd)) {
            cachedMillis = FB_AD_CACHE_EXPIRATION;
        }

        if (cachedMillis <= 0) return false;
        if (loadedTimeStamp == 0) return false;

        // Expiry is inclusive. With cachedMillis 300000 and a load at time t, the ad counts as
        // expired from t + 300000 onward.
        return System.currentTimeMillis() - loadedTimeStamp >= cachedMillis;
    }

    @Override
    public String toString() {
        return getPlacementName() + " / " + getPlatform() + " / id=" + getAdId();
    }

    /**
     * This ad's own entry in the placement list is the current one. The chain then continues from
     * the entry after it.
     */
    protected void loadPlacementNextAd() {
        if (adStrategy == AD_STRATEGY.SERIAL_LOAD || adStrategy == AD_STRATEGY.SERIAL_RELOAD) {
            // The list comes from AdLoader by placement name. If it is null, nothing is loaded.
            List<BaseAd> placementAdList = AdLoader.getPlacementAdList(getPlacementName());
            if (placementAdList == null) return;

            boolean startLoad = false;

            // Entries up to and including this ad are passed over, and startLoad turns true when
            // this ad is reached. If this ad is not in the list, nothing is loaded.
            for (BaseAd baseAd : placementAdList) {
                if (startLoad) {
                    // The strategy is copied to the next ad so that it continues the chain the
                    // same way.
                    baseAd.setAdStrategy(adStrategy);

                    if (adStrategy == AD_STRATEGY.SERIAL_LOAD) {
                        // Under SERIAL_LOAD, an idle, unloaded and unlocked ad is loaded and the
                        // walk stops. A locked one is skipped. A loaded or loading ad ends the
                        // walk without any load.
                        if (!baseAd.isLoaded() && !baseAd.isLoading()) {
                            if (!baseAd.isAdLocked()) {
                                baseAd.load();
                                break;
                            }
                        } else {
                            // ad is loaded or loading, do nothing
                            break;
                        }
                    }

                    if (adStrategy == AD_STRATEGY.SERIAL_RELOAD) {
                        // Under SERIAL_RELOAD, the first unlocked ad after this one is reloaded,
                        // whatever its load state.
                        if (!baseAd.isAdLocked()) {
                            baseAd.reload();
                            break;
                        }
                    }
                } else {
                    if (baseAd == this) {
                        startLoad = true;
                    }
                }
            }
        }
    }
}
