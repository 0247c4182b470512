package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mobvista SDK (com.mobvista.msdk.MobVistaSDK): keeps the privacy settings and the
 * configuration it is given; it serves no ads.
 */
public class MobVistaSDK {
    private final Map<String, Integer> privateInfoTypes = new HashMap<>();
    private Map<String, String> configuration;

    public void setUserPrivateInfoType(Context context, String key, int value) {
        privateInfoTypes.put(key, value);
    }

    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", apiKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
        this.configuration = configuration;
    }
}
