package co.mellevel.lib.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: Android gives every installed app the certificate it was signed with, and
 * Robolectric gives the app none. This installs one for the app's package, as Android would.
 */
public class AppSignature {
    /**
     * The certificate of the app's debug build.
     */
    private static final byte[] CERTIFICATE = "free.vpn.unblock.proxy.vpnmonster debug certificate".getBytes(StandardCharsets.UTF_8);

    public static void install(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
    }
}
