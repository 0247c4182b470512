package com.duapps.ad.base;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the DU ad SDK's DuAdNetwork. init registers the native placement ids ("pid") of a
 * {"native": [{"pid": .., "fbids": [..]}]} config; the stand-in native ad serves only those.
 */
public class DuAdNetwork {
    private static final Set<Integer> nativePids = new HashSet<>();

    public static void init(Context context, String jsonConfig) {
        try {
            JSONArray natives = new JSONObject(jsonConfig).optJSONArray("native");
            for (int i = 0; natives != null && i < natives.length(); i++) {
                nativePids.add(natives.getJSONObject(i).getInt("pid"));
            }
        } catch (JSONException e) {
            // an invalid config registers nothing
        }
    }

    public static boolean isRegistered(int pid) {
        return nativePids.contains(pid);
    }
}
