package co.mellevel.lib.utils;

import co.mellevel.lib.openvpn.OpenVpnService;

/**
 * Hands the byte counts of the running VPN session to its status notification.
 */
public class VpnStatus {
    public static void updateByteCount(long in, long out) {
        OpenVpnService service = OpenVpnService.getInstance();
        if (service != null) {
            service.showByteCount(in, out);
        }
    }
}
