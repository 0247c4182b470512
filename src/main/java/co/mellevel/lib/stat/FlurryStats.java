package co.mellevel.lib.stat;

import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs StatAgent's events to Flurry once an API key is set.
 */
public class FlurryStats {
    private static String apiKey;

    public static void setFlurryApiKey(String key) {
        apiKey = key;
    }

    /**
     * Non-empty params are logged as {"params": params}, like the events StatAgent queues.
     */
    public static void onFlurryEvent(String eventId, String params) {
        if (TextUtils.isEmpty(params)) {
            onFlurryEvent(eventId, (Map<String, String>) null);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("params", params);
            onFlurryEvent(eventId, map);
        }
    }

    public static void onFlurryEvent(String eventId, Map<String, String> params) {
        if (TextUtils.isEmpty(apiKey)) {
            return;
        }
        if (params == null || params.isEmpty()) {
            FlurryAgent.logEvent(eventId);
        } else {
            FlurryAgent.logEvent(eventId, params);
        }
    }
}
