/*
 * Gives singleton access to the private preferences file "stat_pref_default" through one shared
 * editor. Each put commits synchronously, and each method throws IllegalArgumentException if the
 * static preferences or editor are unset.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences helper for the stat package
 */

public class StatPreferenceManager {
    /**
     * Holds the alarm request code that FirebaseConfigManager.initAlarmCode persists.
     */
    public static final String PREF_KEY_ALARM_CODE = "stat_pref_alarm_code";

    /**
     * The instance, preferences and editor are static, so the context from the first getInstance
     * call is the one that opens the file for the whole process.
     */
    private static volatile StatPreferenceManager sInstance;
    private static SharedPreferences sSharedPreference;
    private static SharedPreferences.Editor sEditor;

    private static final String SP_FILE_NAME = "stat_pref_default";

    private StatPreferenceManager(Context context) {
        sSharedPreference = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
        sEditor = sSharedPreference.edit();
    }

    /**
     * Creates the instance on the first call without locking; context arguments on later calls are
     * ignored.
     */
    public static StatPreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatPreferenceManager(context);
        }
        return sInstance;
    }

    /**
     * Only this setter returns the commit result; the other setters discard it. commit writes to
     * disk before returning.
     */
    public boolean putString(String key, String value) {
        // The constructor sets both fields, so these checks fail only if no instance was ever
        // built.
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sEditor.putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("isSharedPreference is null!");
        }

        return sSharedPreference.getString(key, defaultValue);
    }

    public void putLong(String key, long value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putLong(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putBoolean(key, value).commit();
    }
}
