package co.mellevel.lib.utils;

/**
 * The byte counts of the running VPN session.
 */
public class VpnStatus {
    private static long bytesIn;
    private static long bytesOut;

    public static synchronized void updateByteCount(long in, long out) {
        bytesIn = in;
        bytesOut = out;
    }
}
