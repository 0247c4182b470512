/*
 * Provides logInfo and logError entry points whose bodies discard every message.
 */
package free.vpn.unblock.proxy.vpnmonster.util;

public class Logger {
    private static int maxLogLength = 4000;

    // Logging is disabled.
    public static void logInfo(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }
}
