/*
 * Loads ads only after initAds has run and only for users whom VpnData does not mark as VIP. For
 * VIP users initAds returns before setting anything up. isFullAdAllowed is a separate check that
 * combines a rate-manager rule with a stored count of successful connections.
 */
package free.vpn.unblock.proxy.vpnmonster.util;

import android.content.Context;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.utils.VpnData;

public class AdHelper {

    /**
     * Set only by initAds and stays false for VIP users, which blocks every load.
     */
    private static boolean initialized;

    private static boolean isAdAllowed(){
        return initialized && !VpnData.isVipUser();
    }

    public static void initAds(Context context) {
        if (VpnData.isVipUser()) return;
        AdConfigManager.init(context, PrefsUtil.PREF_FILE, "first_launch_millis");
        initialized = true;
    }

    public static void loadAd(Context context, String placementName) {
        loadAdWithOptions(context, false, placementName);
    }

    public static void loadAdWithOptions(Context context, boolean loadFromRemote, String placementName, String... platforms) {
        if (isAdAllowed()) {
            new AdLoader.AdRequestBuilder(context)
                    .setPlacementName(placementName)
                    .setIncludedPlatforms(platforms)
                    .setReload(loadFromRemote)
                    .build().load();
        }
    }

    public static boolean isFullAdAllowed(Context context) {
        // True when RateManager allows it or more than five successes are stored. For example, six
        // passes and five does not. A missing key reads as 0.
        return RateManager.allowFullAd(context, "conn_succ")
                || PrefsUtil.getInt2(context, "connect_success_times") > 5;
    }
}
