/*
 * Handles package-added broadcasts by sending install-success stat events for the new package.
 * Each event is sent only when a timestamp stored in Util.getPres is less than 30 minutes old. Two
 * checks run independently: one reads the key equal to the package name and also sends the content
 * id stored under pkg + "_id"; the other reads pkg + "_custom_scene". Either event, both or
 * neither may fire for one install. This receiver only reads those timestamps and never writes
 * them.
 */
package co.mellevel.lib.ad.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * reports install stats for newly added packages
 */
public class AdInstalledBroadcastReceiver extends BroadcastReceiver {

    /**
     * BaseAd.onClickStat writes PREF_KEY_AD_CLICK_TIME_STAMP into this file. onReceive reads
     * through Util.getPres rather than opening this file directly.
     */
    static final String PREF_FILE = "app.prefs";


    static final String PREF_KEY_AD_CLICK_TIME_STAMP = "pref_ad_click_time_stamp";
    /**
     * 30 * 60 * 1000L = 1,800,000 ms. Both checks compare the current time minus a stored
     * timestamp against this value.
     */
    private static final long MAX_EFFECTIVE_TIME = 30 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (TextUtils.equals(action, Intent.ACTION_PACKAGE_ADDED)) {
            // send install stat
            Uri uri = intent.getData();
            if (uri == null) return;

            // The data Uri has the form "package:com.example.app", so the scheme-specific part is
            // the package name "com.example.app".
            String pkg = uri.getSchemeSpecificPart();
            if (TextUtils.isEmpty(pkg)) return;

            SharedPreferences preferences = Util.getPres(context);
            // The default 0 means nothing was recorded. The current time minus 0 is far larger
            // than the window, so no event is sent in that case.
            long time = preferences.getLong(pkg, 0);
            if (System.currentTimeMillis() - time < MAX_EFFECTIVE_TIME) {
                // the package was recorded within the effective time, so send the stat
                Map<String, String> params = new HashMap<>();
                params.put("pkg_name", pkg);
                // This is null when no id was stored under pkg + "_id".
                params.put(AdConstant.KEY_AD_CONTENT_ID, Util.getPres(context).getString(pkg + "_id", null));
                String homeAdType = Util.getMetaData(context, AdConstant.STAT_HOME_APP_TYPE);
                String eventName = StatName.SDK100_HOME_APP_INSTALL_SUCCESS;
                if (!TextUtils.isEmpty(homeAdType)) {
                    // With a meta-data value of "abc", "sdk1001_home_app_install_success" becomes
                    // "sdkabc_home_app_install_success".
                    eventName = StatName.SDK100_HOME_APP_INSTALL_SUCCESS.replace("1001", homeAdType);
                }
                StatAgent.onEvent(context, eventName, params);
            }

            // This check does not depend on the first one and runs even when the first event was
            // already sent.
            long receivedLinkAdTime = preferences.getLong(pkg + "_custom_scene", 0L);
            if (System.currentTimeMillis() - receivedLinkAdTime < MAX_EFFECTIVE_TIME) {
                Map<String, String> params = new HashMap<>();
                params.put("pkg_name", pkg);
                String homeAdType = Util.getMetaData(context, AdConstant.STAT_HOME_APP_TYPE);
                String eventName = StatName.SDK101_HOME_APP_INSTALL_SUCCESS_OTHER;
                if (!TextUtils.isEmpty(homeAdType)) {
                    // With "abc", "sdk1011_home_app_install_success_other" becomes
                    // "sdkabc_home_app_install_success_other".
                    eventName = StatName.SDK101_HOME_APP_INSTALL_SUCCESS_OTHER.replace("1011", homeAdType);
                }
                StatAgent.onEvent(context, eventName, params);
            }
        }
    }
}
