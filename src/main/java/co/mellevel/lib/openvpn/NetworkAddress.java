package co.mellevel.lib.openvpn;

import java.util.Locale;

/**
 * An IPv4 network given as address and netmask. The host bits are zeroed, because
 * VpnService.Builder.addRoute rejects an address with bits set beyond the prefix: 10.8.0.6 with
 * 255.255.255.0 gives 10.8.0.0/24.
 */
public class NetworkAddress {
    private final long address;
    private final int prefixLength;

    public NetworkAddress(String ip, String netmask) {
        long mask = toLong(netmask);
        prefixLength = Long.bitCount(mask);
        address = toLong(ip) & mask;
    }

    public String getNetworkAddress() {
        return String.format(Locale.US, "%d.%d.%d.%d",
                (address >> 24) & 0xff, (address >> 16) & 0xff, (address >> 8) & 0xff, address & 0xff);
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    private static long toLong(String dotted) {
        String[] parts = dotted.split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | Integer.parseInt(parts[i]);
        }
        return value;
    }
}
