package co.mellevel.lib.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host's part: stands in for what VpnService.Builder needs from the device. Its String
 * overloads use Android's InetAddress.parseNumericAddress, which the JVM lacks; here they parse
 * the address and go on to the InetAddress overloads, so the builder keeps the tunnel settings
 * and checks them as on Android. establish() hands out a tun stand-in, a file in the service's
 * cache dir, where Android would open the tun device; the builder that established it stays
 * readable through {@link #getLastEstablished()}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static VpnService.Builder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parse(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        try {
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File(service.getCacheDir(), "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            lastEstablished = realBuilder;
            return tun;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static VpnService.Builder getLastEstablished() {
        return lastEstablished;
    }

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address", e);
        }
    }
}
