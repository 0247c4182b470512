/*
 * Logging stubs: d and e discard their text, and IS_DEBUG is false.
 */
package co.mellevel.lib.ad.base;

/**
 * log utility
 */
public class LogUtil {

    public static final boolean IS_DEBUG = false;
    public static final String TAG = "adLib";

    public static void d(String content) {
    }

    public static void e(String content) {
    }

}
