/*
 * A lazily created singleton over one private SharedPreferences file, with typed getters and
 * setters for VIP welcome, guide and change-error flags, a server refresh time and two purchase
 * item strings. init must be called before the first getInstance, because the constructor reads
 * the static context and would throw a NullPointerException if it were still null. Writes use
 * apply, which returns at once and saves to disk in the background. Keys that were never written
 * read back as false, an empty string or -1.
 */
package co.mellevel.lib.vip.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class VipSharePref {

    /**
     * This name and the key strings below are what stored values are found under, so changing any
     * of them makes earlier values read as their defaults.
     */
    private static final String VIP_SHAREPREFERENCE = "master_sharepreference";

    private final String KEY_FIRST_LAUNCH_TIME = "key_first_launch_time";
    private final String KEY_SHOW_VIP_WELCOME = "show_vip_welcome";
    private final String KEY_FRESH_SERVERS_TIME = "key_fresh_servers_time";
    private final String KEY_PURCHASE_CONSUMED_ITEMS = "key_purchase_consumed_items";
    private final String KEY_PURCHASE_CONSUMING_ITEMS = "key_purchase_consuming_items";
    private final String KEY_VIP_CHANGE_ERROR = "key_vip_change_error";
    private final String KEY_SHOW_VIP_GUIDE = "key_show_vip_guide";

    private SharedPreferences sharedPreferences = null;
    /**
     * Holds the application context, so the singleton keeps no reference to an activity.
     */
    private static Context mContext = null;
    private static VipSharePref mVipSharePref = null;

    private VipSharePref() {
        sharedPreferences = mContext.getSharedPreferences(VIP_SHAREPREFERENCE, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The null check is repeated inside the lock so that two threads that both pass the first
     * check still build only one instance.
     */
    public static VipSharePref getInstance() {
        if (mVipSharePref == null) {
            synchronized (VipSharePref.class) {
                if (mVipSharePref == null) {
                    mVipSharePref = new VipSharePref();
                }
            }
        }

        return mVipSharePref;
    }

    /**
     * apply updates the in-memory values right away, so a read straight after this call already
     * sees the new value.
     */
    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }


    private boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    private void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    private String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    private void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    private int getInt(String key) {
        // -1 is the default, so an unset int can be told apart from a stored zero.
        return sharedPreferences.getInt(key, -1);
    }

    private int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    private void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    private long getLong(String key) {
        // When no refresh time was ever stored, getFreshServerTime returns -1L, which no stored
        // time written by a caller would be mistaken for if callers store real timestamps.
        return sharedPreferences.getLong(key, -1L);
    }

    private long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void setShowVipWelcome(boolean show) {
        putBoolean(KEY_SHOW_VIP_WELCOME, show);
    }

    public boolean getShowVipWelcome() {
        return getBoolean(KEY_SHOW_VIP_WELCOME);
    }

    public void setFreshServerTime(long time) {
        putLong(KEY_FRESH_SERVERS_TIME, time);
    }

    public long getFreshServerTime() {
        return getLong(KEY_FRESH_SERVERS_TIME);
    }

    /**
     * The whole string is stored under one key, and each call overwrites the previous value rather
     * than adding to it.
     */
    public void setConsumedItems(String itemId) {
        putString(KEY_PURCHASE_CONSUMED_ITEMS, itemId);
    }

    public String getConsumedItems() {
        return getString(KEY_PURCHASE_CONSUMED_ITEMS);
    }

    /**
     * The same holds here: each call replaces the stored string.
     */
    public void setConsumingItems(String itemId) {
        putString(KEY_PURCHASE_CONSUMING_ITEMS, itemId);
    }

    public String getConsumingItems() {
        return getString(KEY_PURCHASE_CONSUMING_ITEMS);
    }

    public void setVipChangeError(boolean changeError) {
        putBoolean(KEY_VIP_CHANGE_ERROR, changeError);
    }

    public boolean getVipChangeError() {
        return getBoolean(KEY_VIP_CHANGE_ERROR);
    }

    public void setShowVipGuide(boolean show) {
        putBoolean(KEY_SHOW_VIP_GUIDE, show);
    }

    /**
     * Reads false until set; VipAgent.init and VipGuideFragment are the callers shown that write
     * it.
     */
    public boolean getShowVipGuide() {
        return getBoolean(KEY_SHOW_VIP_GUIDE);
    }
}
