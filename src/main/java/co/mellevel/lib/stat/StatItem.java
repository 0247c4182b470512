package co.mellevel.lib.stat;

import android.content.Context;
import android.net.Uri;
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
     * Keys and values are percent-encoded, so a comma or "=" in them stays inside its pair.
     * Map.toString gives "{k1=v1, k2=v2}", and stripping the braces leaves "k1=v1, k2=v2". A null
     * or empty map leaves eventValue unchanged.
     */
    void convertMapToValue(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        Map<String, String> encodedMap = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            encodedMap.put(Uri.encode(entry.getKey()), Uri.encode(entry.getValue()));
        }
        String eventPropertyText = encodedMap.toString();
        eventValue = eventPropertyText.substring(1, eventPropertyText.length() - 1);
    }

    void report(Context context) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }

        if (TextUtils.isEmpty(eventValue)) {
            StatAgent.onEvent(context, eventId);
        } else {
            // Splits on commas and then on the first "=" to rebuild the map, and decodes each key
            // and value. A piece with no "=" gets an empty value, so "a=1, b" becomes {a=1, b=""}.
            String[] pairArray = eventValue.split(",");
            Map<String, String> propertyMap = new HashMap<>();
            for (String pairText : pairArray) {
                String[] keyValue = pairText.split("=", 2);
                propertyMap.put(Uri.decode(keyValue[0].trim()), keyValue.length > 1 ? Uri.decode(keyValue[1].trim()) : "");
            }

            StatAgent.onEvent(context, eventId, propertyMap);
        }
    }

    @Override
    public String toString() {
        return "id: " + id + " eventId: " + eventId + " eventValue: " + eventValue;
    }

}
