package co.mellevel.lib.utils;

import android.content.Context;

/**
 * The broadcast actions of the VPN library, made unique per app by its package name.
 */
public class VpnHelper {
    private static String packageName = "";

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public static String getVpnStatusBroadcastAction() {
        return packageName + ".vpnsdk.VPN_STATUS";
    }

    public static String getVpnTrafficBroadcastAction() {
        return packageName + ".vpnsdk.VPN_TRAFFIC";
    }

    public static String getActivateStatusAction() {
        return packageName + ".vpnsdk.ACTIVATE_STATUS";
    }
}
