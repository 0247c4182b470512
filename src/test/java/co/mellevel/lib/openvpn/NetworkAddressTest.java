/*
 * Tests that NetworkAddress clears an address's host bits under its netmask and gives the mask as
 * a prefix length.
 */
package co.mellevel.lib.openvpn;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NetworkAddressTest {
    @Test
    public void routeLosesItsHostBits() {
        NetworkAddress route = new NetworkAddress("10.8.0.6", "255.255.255.0");

        assertEquals("10.8.0.0", route.getNetworkAddress());
        // Three full octets of mask bits make 3 × 8 = 24.
        assertEquals(24, route.getPrefixLength());
    }
}
