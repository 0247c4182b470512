/*
 * Wraps Log and printStackTrace so that output happens only while the static debug flag is true;
 * it starts false, and no method here sets it.
 */
package co.mellevel.lib.stat.util;

import android.util.Log;

/**
 * Logging that is on only in debug builds.
 */
public class DebugLog {
    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }

    public static void exception(Throwable e) {
        if (debug) {
            e.printStackTrace();
        }
    }
}
