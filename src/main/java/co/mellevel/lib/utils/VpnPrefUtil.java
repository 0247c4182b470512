/*
 * Static getters and setters over one private preferences file, which VpnSharePref also opens
 * through getPrefs, so both classes see the same keys. Each call fetches the file again from the
 * passed context. The setters use apply, so a new value can be read back at once while the disk
 * write happens later with no result to check.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the VPN library's preferences file.
 */
public class VpnPrefUtil {
    static final String PREFS_NAME = "vpn_sdk_pref";

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static long getLong(Context context, String key, long def) {
        return getPrefs(context).getLong(key, def);
    }

    public static void applyInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void applyLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void applyString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }
}
