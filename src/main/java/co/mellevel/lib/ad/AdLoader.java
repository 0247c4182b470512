/*
 * Keeps a process-wide map of ad placements, each holding an ordered list of ads from several
 * platforms, and drives their loading, display and release. create() builds the map from an
 * Activity and passes any Du native ids to the Du SDK. load(), on a builder-configured instance,
 * loads or reloads one placement's ads serially or in parallel, and first builds the map if it is
 * null. show() and getAd() take the first loaded ad in list order and send throttled statistics,
 * while releaseHold() and releasePlacementHold() destroy held ads and drop placements.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.AdConstant;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.NativeAdShowListener;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.interstitial.FbFullAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.DuNativeAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.duapps.ad.base.DuAdNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {
    /**
     * Last report time in milliseconds per placement, keyed by placement name plus "_ad_show" or
     * "_no_ad_show"; it is static and shared, so every access synchronizes on the map itself.
     */
    private static final Map<String, Long> statTimeMap = new HashMap<>();

    private Context mContext;
    private boolean mReload;
    private List<String> mIncludedPlatforms;
    private List<String> mExcludedPlatforms;
    private String mPlacementName;
    private boolean mConcurrent;
    private boolean mVpnConnected;
    private String mLoadScene;
    private boolean mCheckVpnStatus;

    private AdLoader(AdRequestBuilder builder) {
        this.mContext = builder.mContext;
        this.mPlacementName = builder.mPlacementName;
        this.mReload = builder.mReload;
        this.mIncludedPlatforms = builder.mIncludedPlatforms;
        this.mExcludedPlatforms = builder.mExcludedPlatforms;
        this.mConcurrent = builder.mConcurrent;
        this.mVpnConnected = builder.mVpnConnected;
        this.mLoadScene = builder.mLoadScene;
        this.mCheckVpnStatus = builder.mCheckVpnStatus;
    }

    /**
     * Placement name to its configuration; null before create() and after releaseHold(), when
     * show() returns false and the getters return null.
     */
    static private HashMap<String, AdPlacementAttr> adPlacements;
    /**
     * Config key from the last create(), passed again when load() has to build the map itself.
     */
    static private String sRemoteKeyAdConfig;

    /**
     * Does nothing when the placement is unknown or disabled, or when the map is missing and the
     * context is not an Activity, since create() throws for any other context.
     */
    public void load() {
        if (null == adPlacements) {
            if (null != mContext && mContext instanceof Activity) {
                create(mContext, sRemoteKeyAdConfig);
            } else {
                return;
            }
        }

        AdPlacementAttr adPlacementAttr = adPlacements.get(mPlacementName);
        if (null == adPlacementAttr) {
            return;
        }

        if (!adPlacementAttr.isEnable()) {
            return;
        }

        // Serial requests stop at the first ad that passes the filter and is not locked, whether
        // they load, reload or just find it loaded; concurrent requests handle every such ad.
        ArrayList<BaseAd> baseAds = adPlacementAttr.getAds();
        for (BaseAd ad : baseAds) {
            ad.setPlacementName(mPlacementName);
            boolean listed = false;
            // A non-empty include list wins and keeps only matching platforms; the exclude list is
            // checked only without one and drops matching platforms.
            if (null != mIncludedPlatforms && !mIncludedPlatforms.isEmpty()) {
                for (String platform : mIncludedPlatforms) {
                    if (TextUtils.equals(ad.getPlatform(), platform)) {
                        listed = true;
                        break;
                    }
                }
                if (!listed) {
                    continue;
                }
            } else if (null != mExcludedPlatforms && !mExcludedPlatforms.isEmpty()) {
                for (String platform : mExcludedPlatforms) {
                    if (TextUtils.equals(ad.getPlatform(), platform)) {
                        listed = true;
                        break;
                    }
                }
                if (listed) {
                    continue;
                }
            }

            // Reload plus concurrent gives PARALLEL_RELOAD, reload alone SERIAL_RELOAD, concurrent
            // alone PARALLEL_LOAD, neither SERIAL_LOAD.
            if (this.mReload) {
                if (this.mConcurrent) {
                    ad.setAdStrategy(BaseAd.AD_STRATEGY.PARALLEL_RELOAD);
                } else {
                    ad.setAdStrategy(BaseAd.AD_STRATEGY.SERIAL_RELOAD);
                }
            } else {
                if (this.mConcurrent) {
                    ad.setAdStrategy(BaseAd.AD_STRATEGY.PARALLEL_LOAD);
                } else {
                    ad.setAdStrategy(BaseAd.AD_STRATEGY.SERIAL_LOAD);
                }
            }

            // A reload request reloads every unlocked ad it reaches, whatever its loaded state,
            // and never reaches the checks below.
            if (this.mReload) {
                if (ad.isAdLocked()) {
                    continue;
                }

                ad.setLoadScene(this.mLoadScene);
                ad.setVpnConnected(this.mVpnConnected);
                ad.reload();
                if (this.mConcurrent) {
                    continue;
                } else {
                    break;
                }
            }


            if (ad.isAdLocked()) {
                continue;
            }

            // Loaded or loading ads are left alone unless VPN checking is on, the VPN is now
            // connected, and an IP-sensitive ad's stored VPN flag is false. Example: ads [A
            // loaded, B idle]; serial stops at A and B stays idle, while concurrent skips A and
            // calls B.load().
            if (ad.isLoaded() || ad.isLoading()) {
                if (mCheckVpnStatus && this.mVpnConnected && !ad.isVpnConnected() && ad.isIpSensitive()) {
                    ad.setLoadScene(this.mLoadScene);
                    ad.setVpnConnected(this.mVpnConnected);
                    ad.reload();
                }

                if (this.mConcurrent) {
                    continue;
                } else {
                    break;
                }
            } else {
                ad.setLoadScene(this.mLoadScene);
                ad.setVpnConnected(this.mVpnConnected);
                ad.load();
                if (this.mConcurrent) {
                    continue;
                } else {
                    break;
                }
            }
        }

        // Clearing both timestamps lets the next show() or getAd() report at once instead of
        // waiting out AD_STAT_INTERVAL.
        synchronized (statTimeMap) {
            statTimeMap.remove(this.mPlacementName + "_no_ad_show");
            statTimeMap.remove(this.mPlacementName + "_ad_show");
        }
    }

    /**
     * Class-synchronized so concurrent builds cannot interleave; a null context is ignored, and a
     * non-Activity context throws before the map changes.
     */
    public static synchronized void create(Context context, String remoteKeyAdConfig) {
        if (null == context) {
            return;
        }

        if (context instanceof Activity) {
            adPlacements = AdConfigManager.getInstance(context).createPlacementAttrs(context, remoteKeyAdConfig);
            sRemoteKeyAdConfig = remoteKeyAdConfig;
        } else {
            throw new IllegalStateException("context must be an instance of Activity");
        }

        // Pass the Du native placement ids to the Du SDK
        JSONObject request = new JSONObject();
        JSONArray native_array = new JSONArray();

        // Every DuNativeAd adds {"pid", "fbids"} to the array; a JSON failure on one ad is
        // reported as an event and that ad is left out.
        for (AdPlacementAttr attr : adPlacements.values()) {
            for (BaseAd ad : attr.getAds()) {
                ad.setPlacementName(attr.getPlacementName());
                if (ad instanceof DuNativeAd) {
                    try {
                        JSONObject j_pid = new JSONObject();
                        j_pid.put("pid", ad.getAdId());
                        j_pid.put("fbids", ((DuNativeAd) ad).getFbidArray());
                        native_array.put(j_pid);
                    } catch (Exception e) {
                        StatAgent.onEvent(context, "sdk100_du_json_exception");
                    }
                }
            }
        }

        // The Du SDK is initialized, with the application context, only when at least one Du
        // native ad exists.
        if (native_array.length() > 0) {
            try {
                request.put("native", native_array);
                DuAdNetwork.init(context.getApplicationContext(), request.toString());
            } catch (JSONException e) {
                StatAgent.onEvent(context, "sdk100_du_json_exception");
            }
        }
    }

    /**
     * Without a listener, loaded native ads are passed over and only interstitial-style ads can
     * show.
     */
    public static boolean show(Context context, String placementName) {
        return show(context, placementName, null);
    }

    /**
     * @param placementName 广告页面或位置的名称
     * @param listener      显示本地原生广告(比如AdMob 新版原生广告)的回调监听器
     * @return true 广告显示成功 false 广告无法显示或者广告未加载
     */
    public static boolean show(Context context, String placementName, NativeAdShowListener listener) {
        if (null == adPlacements) {//未创建
            return false;
        }

        AdPlacementAttr adPlacementAttr = adPlacements.get(placementName);
        if (null == adPlacementAttr) {

            return false;
        }

        if (!adPlacementAttr.isEnable()) {
            return false;
        }

        // Sent before the search, so attempts are counted whether or not an ad is found.
        sendExpectedAdStat(context, placementName);

        ArrayList<BaseAd> adList = adPlacementAttr.getAds();
        // A native ad other than HomeFullAd goes to the listener to render; all other ads show
        // themselves. A native ad with no listener is skipped, so a later loaded interstitial can
        // still win.
        for (BaseAd baseAd : adList) {
            if (baseAd.isLoaded()) {
                baseAd.setPlacementName(placementName);
                //不同的广告样式处理的机制不同
                if (baseAd instanceof BaseNativeAd && !(baseAd instanceof HomeFullAd)) {
                    //本地广告
                    if (null == listener) {
                        // Nothing can show it without the listener.
                        continue;
                    }
                    listener.nativeAdShow((BaseNativeAd) baseAd);
                } else { //插屏类的广告
                    baseAd.show();
                }
                return true;
            }
        }

        sendNoAdStat(context, placementName, adList);
        return false;
    }

    /**
     * Reports each ad's reason, checked as loading, then cache_expired, else error, at most once
     * per AD_STAT_INTERVAL per placement. With an interval of 60000 ms and a report at 0, calls up
     * to 60000 stay silent.
     */
    private static void sendNoAdStat(Context context, String placementName, ArrayList<BaseAd> adList) {
        synchronized (statTimeMap) {
            Long lastStatTime = statTimeMap.get(placementName + "_no_ad_show");
            if (null == lastStatTime || System.currentTimeMillis() - lastStatTime > AdConstant.AD_STAT_INTERVAL) {
                for (BaseAd baseAd : adList) {
                    baseAd.setPlacementName(placementName);
                    if (baseAd.isLoading()) {
                        Util.statAd(context, "sdk100_no_ad_show_", placementName, baseAd.getPlatform(), "loading");
                    } else if (baseAd.isAdCachedExpired()) {
                        Util.statAd(context, "sdk100_no_ad_show_", placementName, baseAd.getPlatform(), "cache_expired");
                    } else {
                        Util.statAd(context, "sdk100_no_ad_show_", placementName, baseAd.getPlatform(), "error");
                    }
                }
                statTimeMap.put(placementName + "_no_ad_show", System.currentTimeMillis());
            }

        }
    }

    public static void sendNoAdStat(Context context, String placementName) {
        if (null != adPlacements && adPlacements.containsKey(placementName)) {
            sendNoAdStat(context, placementName, adPlacements.get(placementName).getAds());
        }
    }

    /**
     * Sends sdk100_show_expected_ plus the placement name, throttled like sendNoAdStat.
     */
    private static void sendExpectedAdStat(Context context, String placementName) {
        synchronized (statTimeMap) {
            Long lastStatTime = statTimeMap.get(placementName + "_ad_show");
            if (null == lastStatTime || System.currentTimeMillis() - lastStatTime > AdConstant.AD_STAT_INTERVAL) {
                StatAgent.onEvent(context, "sdk100_show_expected_" + placementName);
                statTimeMap.put(placementName + "_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * showStat controls only the no-ad report; the show-expected event is always sent.
     */
    public static BaseAd getAd(Context context, String placementName, boolean showStat) {
        return getAd(context, placementName, true, showStat);
    }

    /**
     * Returns the first loaded ad without showing it, or null; each report is optional.
     */
    public static BaseAd getAd(Context context, String placementName, boolean showExpectStat, boolean showLoss) {
        if (null == adPlacements || !adPlacements.containsKey(placementName)) {
            return null;
        }

        if (showExpectStat) {
            sendExpectedAdStat(context, placementName);
        }

        ArrayList<BaseAd> adList = adPlacements.get(placementName).getAds();
        for (BaseAd baseAd : adList) {
            baseAd.setPlacementName(placementName);
            if (baseAd.isLoaded()) {
                return baseAd;
            }
        }

        if (showLoss) {
            sendNoAdStat(context, placementName, adList);
        }
        return null;
    }

    public static BaseAd getAd(Context context, String placementName) {
        return getAd(context, placementName, true);
    }

    /**
     * First loaded ad of the given platform, with no statistics.
     */
    public static BaseAd getPlatformAd(String placementName, String platform) {
        if (null == adPlacements || !adPlacements.containsKey(placementName)) {
            return null;
        }
        ArrayList<BaseAd> adList = adPlacements.get(placementName).getAds();
        for (BaseAd baseAd : adList) {
            baseAd.setPlacementName(placementName);
            if (TextUtils.equals(platform, baseAd.getPlatform()) && baseAd.isLoaded()) {
                return baseAd;
            }
        }

        return null;
    }

    /**
     * One platform per ad in config order, so duplicates repeat; null means an unknown placement.
     */
    public static List<String> getPlacementAdPlatforms(String placementName) {
        if (null == adPlacements || !adPlacements.containsKey(placementName)) {
            return null;
        }
        List<String> platforms = new ArrayList<>();
        ArrayList<BaseAd> adList = adPlacements.get(placementName).getAds();
        for (BaseAd baseAd : adList) {
            baseAd.setPlacementName(placementName);
            platforms.add(baseAd.getPlatform());
        }

        return platforms;
    }

    public static List<BaseAd> getPlacementAdList(String placementName) {
        if (null == adPlacements || !adPlacements.containsKey(placementName)) {
            return null;
        }
        ArrayList<BaseAd> adList = adPlacements.get(placementName).getAds();
        for (BaseAd baseAd : adList) {
            baseAd.setPlacementName(placementName);
        }

        return adList;
    }

    /**
     * Destroys every ad in existAdMap and empties it.
     */
    public static void releaseHold() {
        if (null != AdConfigManager.existAdMap && !AdConfigManager.existAdMap.isEmpty()) {
            for (Map.Entry<String, BaseAd> entry : AdConfigManager.existAdMap.entrySet()) {
                destroyAd(entry.getValue());
            }
            AdConfigManager.existAdMap.clear();
        }

        // Dropped, so the next load builds the placements again.
        adPlacements = null;


    }

    /**
     * Destroys this placement's ads, removes them from existAdMap by ad id and drops the
     * placement, leaving others usable.
     */
    public static void releasePlacementHold(String placementName) {
        if (null != AdConfigManager.existAdMap && null != adPlacements && adPlacements.containsKey(placementName)) {
            ArrayList<BaseAd> adList = adPlacements.get(placementName).getAds();
            for (BaseAd baseAd : adList) {
                destroyAd(baseAd);
                AdConfigManager.existAdMap.remove(baseAd.getAdId());
            }
            adPlacements.remove(placementName);
        }
    }

    /**
     * Only these two types are destroyed; any other ad, or null, is left untouched.
     */
    static void destroyAd(BaseAd ad) {
        if (ad instanceof AdmobAdvancedNativeAd) {
            ((AdmobAdvancedNativeAd) ad).destroy(true);
        } else if (ad instanceof FbFullAd) {
            ((FbFullAd) ad).destroy();
        }
    }

    /**
     * Defaults to a concurrent, non-reload load with VPN off and no VPN check.
     */
    public static class AdRequestBuilder {
        private Context mContext;
        private String mPlacementName;
        private boolean mReload = false;
        private List<String> mIncludedPlatforms;
        private List<String> mExcludedPlatforms;
        private boolean mConcurrent = true;
        private boolean mVpnConnected = false;
        private String mLoadScene;
        private boolean mCheckVpnStatus = false;

        public AdRequestBuilder(Context context) {
            this.mContext = context;
        }

        public AdRequestBuilder setPlacementName(String placementName) {
            this.mPlacementName = placementName;
            return this;
        }

        public AdRequestBuilder setReload(boolean reload) {
            this.mReload = reload;
            return this;
        }

        /**
         * Include and exclude are exclusive: a non-empty call replaces its list and clears the
         * other, so the last one wins; an empty call changes nothing.
         */
        public AdRequestBuilder setIncludedPlatforms(String... platforms) {
            if (platforms.length > 0) {
                this.mExcludedPlatforms = null;
                this.mIncludedPlatforms = new ArrayList<>();
                Collections.addAll(this.mIncludedPlatforms, platforms);
            }
            return this;
        }

        public AdRequestBuilder setExcludedPlatforms(String... platforms) {
            if (platforms.length > 0) {
                this.mIncludedPlatforms = null;
                this.mExcludedPlatforms = new ArrayList<>();
                Collections.addAll(this.mExcludedPlatforms, platforms);
            }
            return this;
        }

        public AdRequestBuilder setConcurrent(boolean concurrent) {
            this.mConcurrent = concurrent;
            return this;
        }

        public AdRequestBuilder setVpnConnected(boolean connected) {
            this.mVpnConnected = connected;
            return this;
        }

        public AdRequestBuilder setLoadScene(String loadScene) {
            this.mLoadScene = loadScene;
            return this;
        }

        public AdRequestBuilder setCheckVpnStatus(boolean checkVpnStatus) {
            this.mCheckVpnStatus = checkVpnStatus;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
