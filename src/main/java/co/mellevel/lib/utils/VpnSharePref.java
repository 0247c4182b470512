package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The VPN library's settings and check times. The VPN account and password are made once per
 * install; activation registers them with the API server.
 */
public class VpnSharePref {
    private static VpnSharePref instance;
    private final SharedPreferences prefs;

    private VpnSharePref(Context context) {
        prefs = VpnPrefUtil.getPrefs(context.getApplicationContext());
    }

    public static synchronized void init(Context context) {
        instance = new VpnSharePref(context);
    }

    public static VpnSharePref getInstance() {
        return instance;
    }

    public int getCacheServerVerCode() {
        return prefs.getInt("cache_server_ver_code", 0);
    }

    public void setCacheServerVerCode(int code) {
        prefs.edit().putInt("cache_server_ver_code", code).apply();
    }

    public boolean getNotificationStatus(boolean def) {
        return prefs.getBoolean("notification_status", def);
    }

    public void setNotificationStatus(boolean show) {
        prefs.edit().putBoolean("notification_status", show).apply();
    }

    /**
     * When servers were last checked with a full ping; 0 when never or made invalid.
     */
    public long getPingServerTime() {
        return prefs.getLong("ping_server_time", 0);
    }

    public void setPingServerTime(long time) {
        prefs.edit().putLong("ping_server_time", time).apply();
    }

    /**
     * When the last server check ended, whether or not it pinged.
     */
    public long getPartPingServerTime() {
        return prefs.getLong("part_ping_server_time", 0);
    }

    public void setPartPingServerTime(long time) {
        prefs.edit().putLong("part_ping_server_time", time).apply();
    }

    public String getVpnAccount() {
        return getOrCreate("vpn_account");
    }

    public String getVpnPwd() {
        return getOrCreate("vpn_pwd");
    }

    private synchronized String getOrCreate(String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }
}
