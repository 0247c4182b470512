/*
 * Reads the app's own version code from the package manager, and returns 0 when that lookup throws
 * for any reason.
 */
package co.mellevel.lib.stat.util;

import android.content.Context;

public class StatCommonUtil {

    /**
     * 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
