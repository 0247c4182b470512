/*
 * Builds the ad objects for each named placement from a remote JSON config and prepares the ad
 * SDKs they rely on. init must run first: it applies optional preference-name overrides, starts
 * the MobVista and CloudTech SDKs when their manifest meta-data is present, records the first
 * launch time, sets Firebase user properties and then raises the sAdInit flag.
 * createPlacementAttrs then reads the config's ad_placement and id_config sections, chooses an ad
 * id per config entry using mix, fresh-user and weighted rules driven by one per-process random
 * number, and returns an AdPlacementAttr per placement. Ad instances are shared through the static
 * existAdMap keyed by id, so one id yields one object across placements and across calls.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.interstitial.AdmobFullAd;
import co.mellevel.lib.ad.interstitial.FbFullAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.DuNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.StatCommonUtil;

import com.cloudtech.ads.core.CTService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfigManager {
    /**
     * A placement_ratio equal to this means the id is always used and takes no part in the
     * weighted roll.
     */
    private static final int AD_PLACEMENT_RATIO_DEFAULT = 100;
    private static final int AD_PLACEMENT_RATIO_INIT = 0;
    /**
     * Marks that a weighted id already won the roll for this placement, so later weighted ids of
     * that placement are skipped.
     */
    private static final int AD_PLACEMENT_RATIO_LOCK = -1;
    /**
     * Four days in milliseconds, 345,600,000, which still fits in an int; users whose first launch
     * is newer than this count as fresh.
     */
    private static final long AD_USER_MIN_DAYS_INTERVAL = 1000 * 60 * 60 * 24 * 4;

    private static AdConfigManager instance;

    /**
     * File and key of the preference holding the first launch time; init can replace both, and
     * createPlacementAttrs reads whatever values are current.
     */
    private static String SP_FILE_NAME = "app.prefs";
    private static String PREF_FIRST_LAUNCH_TIME = "first_launch_time";

    private static volatile boolean sAdInit;
    /**
     * Last config fetched by createPlacementAttrs; getAdPlacementNames reads it, so it must be
     * assigned before that call.
     */
    private static JSONObject remoteConfigJson;

    /**
     * Rewritten to newUser or oldUser on each createPlacementAttrs call that gets past the init
     * check.
     */
    public static String newOrOldUser = "newUser";

    /**
     * Cache of ad objects by id, shared by every placement and every createPlacementAttrs call.
     */
    static HashMap<String, BaseAd> existAdMap = new HashMap<>();

    public static boolean fullAdDisplaying;

    /**
     * Drawn once, in 0..99, when the class loads; every mix and weighted choice in the process
     * compares against it, so rebuilding placements keeps the same choices.
     */
    private static int randomRatio = new Random(System.currentTimeMillis()).nextInt(100);

    /**
     * Runs init with the default preference names if no instance exists yet.
     */
    static AdConfigManager getInstance(Context context) {
        if (null == instance) {
            init(context);
        }
        return instance;
    }

    public static void init(Context ctx) {
        init(ctx, null, null);
    }

    /**
     * Empty or null arguments keep the current names; the overrides are applied before anything
     * below reads the preferences.
     */
    public static void init(Context context, String spFile, String firstTimeKey) {
        if (!TextUtils.isEmpty(spFile)) {
            SP_FILE_NAME = spFile;
        }

        if (!TextUtils.isEmpty(firstTimeKey)) {
            PREF_FIRST_LAUNCH_TIME = firstTimeKey;
        }

        if (null == instance) {
            instance = new AdConfigManager();
        }

        // The SDK init calls and preference access below all receive the application context
        // rather than the caller's.
        context = context.getApplicationContext();

        // 集成MobVistor广告平台
        String appId = Util.getMetaData(context, "mob_vista_app_id");
        String apiKey = Util.getMetaData(context, "mob_vista_api_key");
        // MobVista is set up only when both the app id and api key meta-data are present, with its
        // settings applied before sdk.init.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(apiKey)) {
            MobVistaConstans.INIT_UA_IN = false;
            MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
            sdk.setUserPrivateInfoType(context, "authority_all_info", 1);
            sdk.setUserPrivateInfoType(context, "authority_gps", 0);
            Map<String, String> map = sdk.getMVConfigurationMap(appId, apiKey);
            sdk.init(map, context);
        }

        // 集成ClouldTech广告平台
        String ctNtvSlotId = Util.getMetaData(context, "ct_native_slot_id");
        if (!TextUtils.isEmpty(ctNtvSlotId)) {
            CTService.init(context, ctNtvSlotId);
        }

        // 判断新老用户
        long launchTime = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).getLong(PREF_FIRST_LAUNCH_TIME, 0L);
        // A stored 0 means no first launch was recorded, so the current time is saved and this run
        // counts as the first launch.
        if (launchTime == 0L) {
            launchTime = System.currentTimeMillis();
            context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit().putLong(PREF_FIRST_LAUNCH_TIME, launchTime).apply();
        }

        // Example: a first launch three days ago gives 259,200,000 ms, below the four-day limit,
        // so ad_user is set to fresh.
        if ((System.currentTimeMillis() - launchTime) < AD_USER_MIN_DAYS_INTERVAL) {
            FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "old");
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("version_code", String.valueOf(StatCommonUtil.getVersionCode(context)));
        FirebaseAnalytics.getInstance(context).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));

        // Set last, so createPlacementAttrs proceeds only after the SDK and user setup above has
        // run.
        sAdInit = true;
    }

    private ArrayList<String> getAdPlacementNames() {
        // Depends on remoteConfigJson already being assigned; a missing ad_placement section gives
        // an empty list.
        return getJsonKeys(remoteConfigJson.optJSONObject("ad_placement"));
    }

    /**
     * Returns placement name to AdPlacementAttr, or an empty map when init has not run, the remote
     * config is missing, or either required section is absent.
     */
    HashMap<String, AdPlacementAttr> createPlacementAttrs(Context context, String baseName) {
        if (!sAdInit) {
            return new HashMap<>();
        }

        // 判断新老用户
        long launchTime = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).getLong(PREF_FIRST_LAUNCH_TIME, 0L);
        // With no stored time launchTime is 0, the difference is huge and the user counts as old.
        boolean newUser = (System.currentTimeMillis() - launchTime) < AD_USER_MIN_DAYS_INTERVAL;
        newOrOldUser = newUser ? "newUser" : "oldUser";

        HashMap<String, AdPlacementAttr> attrHashMap = new HashMap<>();
        // The ids this build has given to a placement so far.
        HashSet<String> takenIds = new HashSet<>();
        // Config name precedence: the baseName argument, then the key_ad_config meta-data, then
        // com_config.
        String fileName = "com_config";
        if (!TextUtils.isEmpty(baseName)) {
            fileName = baseName;
        } else {
            String name = Util.getMetaData(context, "key_ad_config");
            if (!TextUtils.isEmpty(name)) {
                fileName = name;
            }
        }

        // The config is looked up under the chosen name plus .default and replaces the static copy
        // even when the result is null.
        remoteConfigJson = FirebaseConfigManager.getOnlineJson(fileName + ".default");
        if (null == remoteConfigJson) {
            StatAgent.onEvent(context, "sdk101_remote_config_json_empty");
            return attrHashMap;
        }
        JSONObject placementJsonObject = remoteConfigJson.optJSONObject("ad_placement");
        JSONObject idConfigJson = remoteConfigJson.optJSONObject("id_config");
        if (null == placementJsonObject || null == idConfigJson) {
            return attrHashMap;
        }

        ArrayList<String> placementNames = getAdPlacementNames();
        for (String placementName : placementNames) {
            JSONObject placementJson = placementJsonObject.optJSONObject(placementName);
            if (null == placementJson) {
                continue;
            }
            ArrayList<BaseAd> ads = new ArrayList<>();
            AdPlacementAttr placementAttr = new AdPlacementAttr();
            placementAttr.setPlacementName(placementName);
            // A placement without an enable flag is treated as enabled.
            placementAttr.setEnable(placementJson.optBoolean("enable", true));
            try {
                JSONArray array = placementJson.optJSONArray("config");
                boolean autoReload = placementJson.optBoolean("auto_reload", false);
                // A placement with no config entries is skipped entirely and gets no entry in the
                // returned map.
                if (null == array || array.length() == 0) {
                    continue;
                }

                // Running sum of weights for this placement's weighted ids, later set to the lock
                // value once one wins.
                int ratio = AD_PLACEMENT_RATIO_INIT;
                for (int i = 0; i < array.length(); i++) {
                    String name = array.getString(i);
                    // Config names with no matching id_config object are ignored.
                    JSONObject idCfgJson = idConfigJson.optJSONObject(name);
                    if (null == idCfgJson) {
                        continue;
                    }

                    String adType = idCfgJson.optString("type");
                    String id = idCfgJson.optString("id");
                    String freshId = idCfgJson.optString("fresh_id");

                    String mixId = idCfgJson.optString("mix_id");
                    String mixFreshId = idCfgJson.optString("mix_fresh_id");
                    int mixRatio = idCfgJson.optInt("mix_ratio", 0);
                    int cachedMins = idCfgJson.optInt("cached_mins", -1);
                    // Example: mix_ratio 20 and randomRatio 15 switch to mix_id; with no
                    // mix_fresh_id, fresh users also get mix_id, since freshId is set to it.
                    if (randomRatio < mixRatio && !TextUtils.isEmpty(mixId)) {
                        if (!TextUtils.isEmpty(mixFreshId)) {
                            id = mixId;
                            freshId = mixFreshId;
                        } else {
                            id = mixId;
                            freshId = mixId;
                        }
                    }

                    // The fresh-user id is applied after the mix choice, so it overrides whichever
                    // id was picked there.
                    if (newUser && !TextUtils.isEmpty(freshId)) {
                        id = freshId;
                    }

                    int placementRatio = idCfgJson.optInt("placement_ratio", AD_PLACEMENT_RATIO_DEFAULT);
                    // Example with weights 30 then 50 and randomRatio 40: the first sums to 30 and
                    // loses, the second sums to 80 and wins, locking out any later weighted id.
                    // Equality wins, since only a greater roll loses.
                    if (placementRatio != AD_PLACEMENT_RATIO_DEFAULT) {
                        if (ratio == AD_PLACEMENT_RATIO_LOCK) {
                            continue;
                        }
                        ratio += placementRatio;
                        if (randomRatio > ratio) {
                            // A weighted id that loses the roll is removed from the shared cache
                            // and destroyed, so no instance of it stays alive, unless an earlier
                            // placement of this build holds it.
                            if (!takenIds.contains(id)) {
                                BaseAd ad = existAdMap.remove(id);
                                if (null != ad) {
                                    AdLoader.destroyAd(ad);
                                }
                            }
                            continue;
                        } else {
                            ratio = AD_PLACEMENT_RATIO_LOCK;
                        }
                    }

                    BaseAd ad = null;
                    // Each known type reuses the cached instance for the id or creates and caches
                    // a new one; an unknown type leaves ad null and the entry is dropped.
                    switch (adType) {
                        case "full_admob":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                ad = new AdmobFullAd(context, id, autoReload);
                                existAdMap.put(id, ad);
                            }
                            break;
                        case "native_du":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                // A non-numeric id throws here, which the catch below handles by
                                // ending this placement's loop.
                                ad = new DuNativeAd(context, Integer.valueOf(id));
                                ((DuNativeAd) ad).setFbidArray(idCfgJson.optJSONArray("fbids"));
                                existAdMap.put(id, ad);
                            }
                            break;
                        case "native_fb":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                boolean needRetry = idCfgJson.optBoolean("need_retry_for_error", true);
                                ad = new FbNativeAd(context, id, needRetry);
                                existAdMap.put(id, ad);
                            }
                            break;
                        case "native_ct":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                ad = new CTNativeAd(context, id);
                                existAdMap.put(id, ad);
                            }
                            break;
                        case "native_home":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                ad = new HomeNativeAd(context, id);
                                existAdMap.put(id, ad);
                            }
                            break;
                        case "full_home":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                ad = new HomeFullAd(context, id);
                                existAdMap.put(id, ad);
                            }
                            break;
                        case "full_fb":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                ad = new FbFullAd(context, id, autoReload);
                                existAdMap.put(id, ad);
                            }
                            break;
                        case "native_advanced_admob":
                            ad = getAdFromExist(id);
                            if (null == ad) {
                                ad = new AdmobAdvancedNativeAd(context, id);
                                existAdMap.put(id, ad);
                            }
                            break;
                        default:
                            break;
                    }

                    if (null != ad) {
                        // These values are written onto the shared instance, so when two
                        // placements use one id, the object holds the later placement's name and
                        // cache time.
                        ad.setAdCachedTime(cachedMins);
                        ad.setPlacementName(placementName);
                        ads.add(ad);
                        // Recorded so a later losing weighted roll in this call does not destroy
                        // an ad a placement already holds.
                        takenIds.add(id);
                    }
                }
            } catch (Exception e) {
                // An exception stops the remaining entries of this placement only; the ads
                // gathered so far are still stored below.
                StatAgent.onEvent(context, "sdk100_ad_config_json_exception");
            }

            placementAttr.setAds(ads);
            attrHashMap.put(placementName, placementAttr);
        }

        return attrHashMap;
    }

    public static boolean isAdInit() {
        return sAdInit;
    }

    /**
     * Lets callers raise or clear the flag directly, which also opens or closes
     * createPlacementAttrs without running init.
     */
    public static void setAdInit(boolean adInit) {
        sAdInit = adInit;
    }

    private BaseAd getAdFromExist(String adId) {
        return existAdMap.get(adId);
    }

    /**
     * Keys come in the JSONObject's iteration order; a null object yields an empty list.
     */
    private ArrayList<String> getJsonKeys(JSONObject object) {
        ArrayList<String> jsonKeys = new ArrayList<>();
        if (null == object) {
            return jsonKeys;
        }
        Iterator iterator = object.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            jsonKeys.add(key);
        }
        return jsonKeys;
    }
}
