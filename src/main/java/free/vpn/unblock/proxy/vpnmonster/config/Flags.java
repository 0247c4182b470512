/*
 * Holds process-wide boolean flags in public static fields any class may read or write.
 */
package free.vpn.unblock.proxy.vpnmonster.config;

public class Flags {
    public static boolean enabled = true;
    public static boolean disconnectShown = false;
    public static boolean adShown = false;
    public static boolean adLoaded = false;
    public static boolean staticChanging = false;
}
