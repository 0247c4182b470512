package co.mellevel.lib.vip;

import android.app.Application;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.host.AppSignature;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The API stand-in (stubs/apiserver) on a free port for one test, with the app's API server setting
 * pointed at it, and the app started on it as after the user's consent, with the user it activates.
 */
public class ApiStandIn {
    private final Process process;
    private final File out;

    public ApiStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSignature.install(app);
        File dir = Files.createTempDirectory("apiserver").toFile();
        File servers = new File(dir, "servers.txt");
        Files.write(servers.toPath(), new byte[0]);
        out = new File(dir, "out.txt");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/apiserver/ApiServer.java",
                "0", servers.getPath(), Util.getAppSignature(app)).redirectErrorStream(true).redirectOutput(out).start();
        await(() -> output().contains("\n"));
        String url = output().substring(output().indexOf("http")).split("\n")[0];
        setMetaData("api_servers", url);
        UrlGenerator.setApiServer(url);
        // Analytics events are logged only with a Flurry key.
        setMetaData("FLURRY_API_KEY", "test");

        // A new app starts without the agents, user and observers an earlier test left behind.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(BillingAgent.class, "billingAgent", null);
        ReflectionHelpers.setStaticField(VpnActivateReceiver.class, "sObserverList", null);
        VpnData.user = null;
        PrefsUtil.putBoolean2(app, "agree_privacy", true);
        AppUtils.initApp(app);
        await(() -> VpnData.user != null && VpnData.user.mVpnId != 0);
    }

    /**
     * What the stand-in printed: a line "path -> status" per request.
     */
    public String output() {
        try {
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Sets an application meta-data value, as the manifest would.
     */
    public static void setMetaData(String name, String value) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }

    /**
     * Runs the main looper until done, for at most a minute.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
