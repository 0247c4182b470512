package co.mellevel.lib.stat;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class StatItem {

    int id = -1; // database row id
    String eventId;
    String eventValue;

    StatItem() {
    }

    /**
     * Map.toString gives "{k1=v1, k2=v2}", and stripping the braces leaves "k1=v1, k2=v2". A null
     * or empty map leaves eventValue unchanged.
     */
    void convertMapToValue(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        String eventPropertyText = map.toString();
        eventValue = eventPropertyText.substring(1, eventPropertyText.length() - 1);
    }

    void report(Context context) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }

        if (TextUtils.isEmpty(eventValue)) {
            StatAgent.onEvent(context, eventId);
        } else {
            // Splits on commas and then on the first "=" to rebuild the map. A piece with no "="
            // gets an empty value, so "a=1, b" becomes {a=1, b=""}.
            String[] pairArray = eventValue.split(",");
            Map<String, String> propertyMap = new HashMap<>();
            for (String pairText : pairArray) {
                String[] keyValue = pairText.split("=", 2);
                propertyMap.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
            }

            StatAgent.onEvent(context, eventId, propertyMap);
        }
    }

    @Override
    public String toString() {
        return "id: " + id + " eventId: " + eventId + " eventValue: " + eventValue;
    }

}
