package free.vpn.unblock.proxy.vpnmonster.common;

/**
 * Process-wide flags shared by the screens.
 */
public class GlobalFlags {
    public static boolean adLoaded = false;
}
