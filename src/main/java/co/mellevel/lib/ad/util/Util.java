package co.mellevel.lib.ad.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.base.StatName;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers of the ad library: its preferences, the per-placement ad stats, meta-data and
 * package look-ups, and the store pages a house ad opens.
 */
public class Util {
    /**
     * The same file AdInstalledBroadcastReceiver and BaseAd use. Not "ad.prefs", which HomeNativeAd
     * clears every 24 hours.
     */
    private static final String PREF_FILE = "app.prefs";

    public static SharedPreferences getPres(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Null for a missing key, like co.mellevel.lib.fb.util.Util.getMetaData, which serves both.
     */
    public static String getMetaData(Context context, String key) {
        return co.mellevel.lib.fb.util.Util.getMetaData(context, key);
    }

    /**
     * Sends eventPrefix + placement, e.g. "sdk100_loaded_splash", with the platform and the user
     * cohort.
     */
    public static void statAd(Context context, String eventPrefix, String placement, String platform) {
        statAd(context, eventPrefix, placement, platform, (Map<String, String>) null);
    }

    /**
     * detail tells why no ad could be shown: "loading", "cache_expired" or "error".
     */
    public static void statAd(Context context, String eventPrefix, String placement, String platform, String detail) {
        Map<String, String> params = new HashMap<>();
        params.put("detail", detail);
        statAd(context, eventPrefix, placement, platform, params);
    }

    public static void statAd(Context context, String eventPrefix, String placement, String platform, int errorCode) {
        Map<String, String> params = new HashMap<>();
        params.put(StatName.ERROR_CODE, String.valueOf(errorCode));
        statAd(context, eventPrefix, placement, platform, params);
    }

    /**
     * extra may be null.
     */
    public static void statAd(Context context, String eventPrefix, String placement, String platform, Map<String, String> extra) {
        Map<String, String> params = new HashMap<>();
        if (extra != null) {
            params.putAll(extra);
        }
        params.put(StatName.AD_PLATFORM, platform);
        params.put(StatName.IS_NEW_USER, AdConfigManager.newOrOldUser);
        StatAgent.onEvent(context, eventPrefix + placement, params);
    }

    /**
     * The upper-case country of the mobile network, "" when there is none.
     */
    public static String getCountryCode(Context context) {
        return co.mellevel.lib.fb.util.Util.getCountry(context);
    }

    public static void reportAdLoadStat(Context context) {
        reportOncePerDay(context, StatName.SDK101_AD_LOAD_UNIQUE_USER);
    }

    public static void reportAdLoadedStat(Context context) {
        reportOncePerDay(context, StatName.SDK101_AD_LOADED_UNIQUE_USER);
    }

    /**
     * Counts each user once a day: the day of the last event is kept under the event's name.
     */
    private static void reportOncePerDay(Context context, String eventName) {
        SharedPreferences preferences = getPres(context);
        if (!DateUtils.isToday(preferences.getLong(eventName, 0L))) {
            StatAgent.onEvent(context, eventName);
            preferences.edit().putLong(eventName, System.currentTimeMillis()).apply();
        }
    }

    public static boolean isFacebookInstalled(Context context) {
        return isAppInstalled(context, "com.facebook.katana");
    }

    /**
     * Any failure, not only an unknown package, counts as not installed.
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Opens a house ad's tracked click URL, which leads on to the store. A house ad without one
     * opens nothing.
     */
    public static void viewTrackedApp(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the store page of pkg, as co.mellevel.lib.rate.util.Util.viewAppInMarket does for both.
     */
    public static void viewApp(Context context, String pkg) {
        co.mellevel.lib.rate.util.Util.viewAppInMarket(context, pkg);
    }
}
