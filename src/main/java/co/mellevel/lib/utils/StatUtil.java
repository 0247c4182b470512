/*
 * Each sendStat overload builds a fresh parameter map before calling StatAgent.onEvent. The map
 * holds the country code, an optional key/value pair and, for the timed overload, elapsed seconds.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the VPN library's events through StatAgent, with the country.
 */
public class StatUtil {

    public static void sendStat(Context context, String event) {
        sendStat(context, event, null, null);
    }

    public static void sendStat(Context context, String event, String key, String value) {
        StatAgent.onEvent(context, event, buildParams(context, key, value));
    }

    /**
     * Adds "_value", the whole seconds since startTime.
     */
    public static void sendStat(Context context, String event, String key, String value, long startTime) {
        Map<String, String> params = buildParams(context, key, value);
        // Integer division truncates: a startTime 90,500 ms ago gives "90". It is put after
        // buildParams, so a key named "_value" is overwritten.
        params.put("_value", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
        StatAgent.onEvent(context, event, params);
    }

    private static Map<String, String> buildParams(Context context, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("country", VpnUtils.getCountryCode(context));
        // The pair is added only when both parts are non-null. A key "country" replaces the
        // country code.
        if (key != null && value != null) {
            params.put(key, value);
        }
        return params;
    }
}
