/*
 * Keeps the application context given to init and sends analytics events through StatAgent, each
 * tagged with the device country code. init must run before sendStat because sendStat reads the
 * stored context. init also sets up the VipSharePref store and updates its show-guide flag.
 */
package co.mellevel.lib.vip.engine;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnUtils;

import java.util.HashMap;
import java.util.Map;

public class VipAgent {
    private static Context mContext;

    public static void init(Context context, long cacheTime) {
        Context applicationContext = context.getApplicationContext();
        mContext = applicationContext;
        VipSharePref.init(applicationContext);
        VipSharePref vipSharePref = VipSharePref.getInstance();
        // A cacheTime of zero or less turns the guide flag on. A positive one turns it off,
        // writing only when the flag is currently on.
        if (cacheTime <= 0) {
            vipSharePref.setShowVipGuide(true);
        } else if (vipSharePref.getShowVipGuide()) {
            vipSharePref.setShowVipGuide(false);
        }
    }

    public static void sendStat(String eventName) {
        sendStat(eventName, null, null);
    }

    public static void sendStat(String eventName, String key, String value) {
        Map<String, String> values = new HashMap<>();
        String country = VpnUtils.getCountryCode(mContext);
        values.put("country", country);
        // The extra pair is added only when both parts are non-null, so the one-argument overload
        // sends just the country entry.
        if (key != null && value != null) {
            values.put(key, value);
        }
        StatAgent.onEvent(mContext, eventName, values);
    }
}
