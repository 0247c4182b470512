/*
 * Wraps one private SharedPreferences file, named by PREF_FILE, with typed put and get helpers.
 * Each getter supplies a fixed default for a missing key: empty string, 0, 0L or false. Callers
 * such as initApp rely on these defaults to detect first use. Writes use apply, so they reach disk
 * asynchronously while a read right after already sees the new value in memory.
 */
package free.vpn.unblock.proxy.vpnmonster.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PrefsUtil.PREF_FILE, Context.MODE_PRIVATE);
	}

	public static void putString2(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).apply();
	}

	public static String getString2(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void putInt2(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).apply();
	}

	public static int getInt2(Context context, String key) {
		return getPrefs(context).getInt(key, 0);
	}

	public static void putLong2(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).apply();
	}

	public static long getLong2(Context context, String key) {
		return getPrefs(context).getLong(key, 0);
	}

	public static void putBoolean2(Context context, String key, boolean value){
	   getPrefs(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean2(Context context, String key){
	  return getPrefs(context).getBoolean(key, false);
	}

	public static final String PREF_FILE = "monster.prefs";
}
