/*
 * Wraps Firebase Remote Config for the stat library. It fetches remote values, using an XML
 * resource or a map as defaults, and activates them when a fetch succeeds. It reads values back as
 * strings or JSON and, when Firebase has no value, falls back to a bundled asset named
 * "<key>.default". The single instance from getInstance keeps refreshing: scheduleOnlineConfig
 * fetches, notifies registered listeners and sets an RTC alarm, and the alarm's broadcast reaches
 * the receiver registered in the constructor, which calls scheduleOnlineConfig again. The context,
 * the defaults resource, the listeners and an optional caller-supplied JSON config live in static
 * fields shared by the static and instance methods, and onDestroy stops the cycle.
 */
package co.mellevel.lib.stat.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.DebugLog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseConfigManager {
    // 2 hours
    private static final long FIREBASE_EXPIRED_TIME_IN_SECOND = 3600 * 2L;
    private static String TAG = "stat_FirebaseConfigManager";
    /**
     * Cleared again by unregisterFilter, so a later getInstance builds a fresh instance.
     */
    private static volatile FirebaseConfigManager sInstance;
    /**
     * Used only as the monitor for the double-checked creation in getInstance; its boolean value
     * is never read.
     */
    private static final AtomicBoolean LOCK = new AtomicBoolean();
    /**
     * Each constructor replaces this with an empty list, so listeners added to an earlier instance
     * are dropped when a new one is built after onDestroy.
     */
    private static ArrayList<OnFirebaseConfigLoadListener> sListenerList;
    private static int sDefaultXmlResource;
    private static Context sContext;
    /**
     * Extra minute added after REFRESH_PERIOD when the alarm is set.
     */
    private static final long PERIOD_DELAY = 60 * 1000L;
    /**
     * Minimum gap in milliseconds between two alarm settings in setAlarm, and also the base delay
     * of the alarm itself.
     */
    private static final long REFRESH_PERIOD = 3600 * 2 * 1000L;
    /**
     * Set only through setOnlineConfig; getOnlineJson returns it for an empty key, and
     * getConfigParams reads from it.
     */
    private static JSONObject sOnlineConfig;

    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;
    private OnAlarmReceiver mReceiver;
    /**
     * Wall-clock time of the last successful alarm setting; 0 means no alarm has been set yet.
     */
    private long mAlarmTimestamp;
    private final static String CONFIG_REFRESH_ALARM_ACTION = "ad_config_refresh_alarm_action";

    /**
     * Order matters: sContext must be set before initAlarmCode reads preferences, and sAlarmCode
     * must be loaded before it becomes the PendingIntent request code. The application context
     * keeps the static reference and the receiver registration independent of any activity.
     */
    private FirebaseConfigManager(Context context, int xmlResource) {
        sContext = context.getApplicationContext();
        sDefaultXmlResource = xmlResource;
        sListenerList = new ArrayList<>();
        mAlarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        initAlarmCode();
        // Because the request code is persisted, the PendingIntent built after a process restart
        // matches the one from the earlier run, so a new alarm replaces the old one rather than
        // adding a second.
        mPendingIntent = PendingIntent.getBroadcast(sContext, sAlarmCode, new Intent(CONFIG_REFRESH_ALARM_ACTION), 0);
        registerFilter();
    }

    /**
     * Static one-shot refresh that needs no instance: it initializes Firebase, installs the XML
     * defaults when the resource id is above 0, and fetches. Fetched values reach getString only
     * after activateFetched runs on success. It also records the application context, which lets
     * getJsonFromAssets work without getInstance.
     */
    public static void updateOnlineConfig(final Context context, int xmlResource) {
        sContext = context.getApplicationContext();
        FirebaseApp.initializeApp(context.getApplicationContext());
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .build());
        if (xmlResource > 0) {
            firebaseRemoteConfig.setDefaults(xmlResource);
        }
        firebaseRemoteConfig.fetch(FIREBASE_EXPIRED_TIME_IN_SECOND).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                }
            }
        });
    }

    /**
     * Same fetch-and-activate with a map as defaults, but it neither initializes FirebaseApp nor
     * stores a context, so Firebase must already be initialized, for example by the Context
     * overload.
     */
    public static void updateOnlineConfig(Map<String, Object> keyValues) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .build());
        firebaseRemoteConfig.setDefaults(keyValues);
        firebaseRemoteConfig.fetch(FIREBASE_EXPIRED_TIME_IN_SECOND).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                }
            }
        });
    }

    private static int sAlarmCode = -1;

    /**
     * Loads the request code from preferences or, on first run, draws a random int and stores it.
     * Since -1 marks "not stored", a drawn value of -1 reads back as absent on the next start and
     * is drawn again.
     */
    private void initAlarmCode() {
        StatPreferenceManager preferenceManager = StatPreferenceManager.getInstance(sContext);
        sAlarmCode = preferenceManager.getInt(StatPreferenceManager.PREF_KEY_ALARM_CODE, -1);
        if (sAlarmCode == -1) {
            sAlarmCode = new Random(System.currentTimeMillis()).nextInt();
            preferenceManager.putInt(StatPreferenceManager.PREF_KEY_ALARM_CODE, sAlarmCode);
        }
        if (DebugLog.isDebug())
            DebugLog.d(TAG, "initAlarmCode sAlarmCode = " + sAlarmCode);
    }

    /**
     * Context and xmlResource take effect only on the call that builds the instance; later
     * arguments are ignored until onDestroy clears sInstance.
     */
    public static FirebaseConfigManager getInstance(Context context, int xmlResource) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new FirebaseConfigManager(context, xmlResource);
                }
            }
        }
        return sInstance;
    }

    /**
     * Unregisters the receiver, cancels the pending alarm and, through unregisterFilter, clears
     * the singleton.
     */
    public void onDestroy() {
        unregisterFilter();
        if (mAlarmManager != null && mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    /**
     * Ignores null and already-registered listeners, and returns the singleton so calls can be
     * chained.
     */
    public FirebaseConfigManager addOnFirebaseConfigLoadListener(OnFirebaseConfigLoadListener listener) {
        if (listener != null && !sListenerList.contains(listener)) {
            sListenerList.add(listener);
        }
        return sInstance;
    }

    public void removeOnFirebaseConfigLoadListener(OnFirebaseConfigLoadListener listener) {
        // Matching is by identity. The break right after remove ends the loop before the modified
        // list could throw ConcurrentModificationException.
        for (OnFirebaseConfigLoadListener item : sListenerList) {
            if (listener == item) {
                sListenerList.remove(item);
                break;
            }
        }
    }

    /**
     * The fetch runs asynchronously while setAlarm runs at once, so the next alarm is set without
     * waiting for the result. Each listener in the list gets one call per completed fetch:
     * onSuccess if the fetch succeeded and was activated, otherwise onFailure.
     */
    public void scheduleOnlineConfig() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .build());
        if (sDefaultXmlResource > 0) {
            firebaseRemoteConfig.setDefaults(sDefaultXmlResource);
        }
        firebaseRemoteConfig.fetch(FIREBASE_EXPIRED_TIME_IN_SECOND)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean result = false;
                        if (task.isSuccessful()) {
                            result = true;
                            firebaseRemoteConfig.activateFetched();
                        }
                        for (OnFirebaseConfigLoadListener listener : sListenerList) {
                            if (result) {
                                listener.onSuccess();
                            } else {
                                listener.onFailure();
                            }
                        }
                    }
                });
        setAlarm();
    }

    public static String getFirebaseConfigString(String key) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return firebaseRemoteConfig.getString(key);
    }

    /**
     * Cuts the key at its first ".default", so "ad.default" reads "ad"; the check is > 0, so a key
     * that starts with ".default" is used whole. Returns null for an empty value, and also for
     * text that is not a JSON object because the parse error is caught.
     */
    public static JSONObject getFirebaseConfigs(String key) {
        String valueKey = key;
        final int suffixIndex = key.indexOf(DEFAULT_SUFFIX);
        if (suffixIndex > 0) {
            valueKey = key.substring(0, suffixIndex);
        }
        try {
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            String value = firebaseRemoteConfig.getString(valueKey);
            if (!TextUtils.isEmpty(value)) {
                return new JSONObject(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setOnlineConfig(JSONObject onlineConfig) {
        sOnlineConfig = onlineConfig;
    }

    public static JSONObject getOnlineConfig() {
        return sOnlineConfig;
    }

    public static JSONObject getOnlineJson(String key) {
        return getOnlineJson(key, true);
    }

    public static JSONObject getOnlineJson(String key, boolean readAssetIfNotFound) {
        return getOnlineJson(key, readAssetIfNotFound, true);
    }

    /**
     * Lookup order: an empty key returns sOnlineConfig. Otherwise it parses the Firebase value for
     * the key without its ".default" part. If that value is empty or unparsable and
     * readAssetIfNotFound is true, it tries the asset "<key>.default"; otherwise it returns null.
     * For example, "ad" tries Firebase "ad" and then the asset "ad.default".
     */
    public static JSONObject getOnlineJson(String key, boolean readAssetIfNotFound, boolean firebaseFirst) {
        if (TextUtils.isEmpty(key)) {
            return sOnlineConfig;
        }
        JSONObject config = null;
        String jsonStr = getOnlineJsonFromFirebase(key);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                config = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config != null) {
            return config;
        }

        if (readAssetIfNotFound) {
            final String json = getJsonFromAssets(key);
            if (!TextUtils.isEmpty(json)) {
                try {
                    return new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static String getOnlineConfig(String key) {
        return getOnlineConfig(key, true);
    }

    public static String getOnlineConfig(String key, boolean readAssetIfNotFound) {
        return getOnlineConfig(key, readAssetIfNotFound, true);
    }

    /**
     * Like getOnlineJson, but returns the raw string unparsed, so invalid JSON is passed through;
     * there is no empty-key shortcut, and the asset lookup may return null.
     */
    public static String getOnlineConfig(String key, boolean readAssetIfNotFound, boolean firebaseFirst) {
        String jsonStr = getOnlineJsonFromFirebase(key);
        if (!TextUtils.isEmpty(jsonStr)) {
            return jsonStr;
        }
        return readAssetIfNotFound ? getJsonFromAssets(key) : null;
    }

    /**
     * The fetch() call is not awaited, so getString reads values that are already activated or the
     * defaults just set, not the result of this fetch.
     */
    public JSONObject getDefaultJsonFromFirebase(String key) {
        try {
            String valueKey = key;
            final int suffixIndex = key.indexOf(DEFAULT_SUFFIX);
            if (suffixIndex != -1) {
                valueKey = key.substring(0, suffixIndex);
            }
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            if (sDefaultXmlResource > 0) {
                firebaseRemoteConfig.setDefaults(sDefaultXmlResource);
            }
            firebaseRemoteConfig.fetch();
            String value = firebaseRemoteConfig.getString(valueKey);
            if (!TextUtils.isEmpty(value)) {
                return new JSONObject(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private final static String DEFAULT_SUFFIX = ".default";

    /**
     * Maps both "ad.default" and "ad" to the Firebase key "ad" by cutting at the first ".default".
     */
    private static String getOnlineJsonFromFirebase(String key) {
        String valueKey = key;
        final int suffixIndex = key.indexOf(DEFAULT_SUFFIX);
        if (suffixIndex != -1) {
            valueKey = key.substring(0, suffixIndex);
        }
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return firebaseRemoteConfig.getString(valueKey);
    }

    /**
     * The asset name is the key with ".default" appended unless the key already contains it, so
     * "ad" opens "ad.default". Any Throwable is logged and becomes null, including a missing asset
     * or a null sContext when no context has been supplied yet.
     */
    private static String getJsonFromAssets(String key) {
        String fileName = key;
        final int suffixIndex = key.indexOf(DEFAULT_SUFFIX);
        if (suffixIndex == -1) {
            fileName = key + DEFAULT_SUFFIX;
        }
        try {
            AssetManager am = sContext.getAssets();
            InputStream is = am.open(fileName);
            // readString closes the stream opened here.
            return readString(is);
        } catch (Throwable e) {
            DebugLog.d(TAG, "getJsonFromAssets:" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns "" when no online config is set or the key is absent.
     */
    public static String getConfigParams(String params) {
        if (sOnlineConfig != null && sOnlineConfig.has(params)) {
            return sOnlineConfig.optString(params, "");
        }
        return "";
    }

    /**
     * Decodes as UTF-8 in 8192-char chunks until read signals end of stream; the finally closes
     * the reader and, with it, the asset stream.
     */
    private static String readString(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");

        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[8192];
            int len = 0;
            while ((len = reader.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, len);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    private void registerFilter() {
        if (DebugLog.isDebug())
            DebugLog.d(TAG, "registerFilter()");
        mReceiver = new OnAlarmReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONFIG_REFRESH_ALARM_ACTION);
        // Registered on the application context, so the receiver stays active until
        // unregisterFilter removes it.
        sContext.registerReceiver(mReceiver, filter);
    }

    private void unregisterFilter() {
        if (DebugLog.isDebug())
            DebugLog.d(TAG, "unregisterFilter()");
        if (mReceiver != null) {
            sContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        sInstance = null;
    }

    /**
     * Skips rescheduling when the last alarm was set less than REFRESH_PERIOD ago, so repeated
     * scheduleOnlineConfig calls don't push the alarm back. For example, an alarm set at 10:00
     * fires at 12:01, and a call at 11:00 returns early. The alarm's own call at 12:01 comes 2 h 1
     * min later and sets the next alarm for 14:02. If the clock now reads earlier than the stored
     * time, it reschedules.
     */
    public void setAlarm() {
        long timestamp = System.currentTimeMillis();

        if (mAlarmTimestamp > 0) {
            if (timestamp > mAlarmTimestamp) {
                if ((timestamp - mAlarmTimestamp) < REFRESH_PERIOD) {
                    return;
                }
            }
        }

        if (sContext != null && mAlarmManager != null && mPendingIntent != null) {
            // RTC alarms don't wake the device, and setting an alarm with an equal PendingIntent
            // replaces the pending one.
            mAlarmManager.set(AlarmManager.RTC, timestamp + REFRESH_PERIOD + PERIOD_DELAY, mPendingIntent);

            mAlarmTimestamp = timestamp;
        }
    }

    public interface OnFirebaseConfigLoadListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * An inner class, so the broadcast can call scheduleOnlineConfig on the owning instance and
     * continue the refresh cycle.
     */
    class OnAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DebugLog.isDebug())
                DebugLog.d(TAG, "OnAlarmReceiver onReceive()");
            if (CONFIG_REFRESH_ALARM_ACTION.equals(intent.getAction())) {
                if (DebugLog.isDebug())
                    DebugLog.d(TAG, "OnAlarmReceiver onReceive() ACTION hit!");
                scheduleOnlineConfig();
            }
        }
    }
}
