package free.vpn.unblock.proxy.vpnmonster;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.host.AppProcess;
import co.mellevel.lib.host.AppSignature;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.VpnData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import free.vpn.unblock.proxy.vpnmonster.activity.MainActivity;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's tests: the API stand-in (stubs/apiserver) with the test's servers,
 * the app's signature, and a user who consented before, whose app AppContext started as it does on
 * such a launch. The VPN library keeps its state in static fields, which Robolectric keeps from one
 * test to the next: each start begins from a fresh process state.
 */
public class AppTestSupport {
    private static Process apiServer;
    private static File serverList;
    private static File apiOutput;

    /**
     * Starts the stand-in with these server lines (see stubs/apiserver/servers.txt) and points the
     * app at it.
     */
    public static void startApiServer(String... servers) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSignature.install(app);
        File dir = Files.createTempDirectory("apiserver").toFile();
        File list = new File(dir, "servers.txt");
        Files.write(list.toPath(), Arrays.asList(servers), StandardCharsets.UTF_8);
        File out = new File(dir, "out.txt");
        serverList = list;
        apiOutput = out;
        apiServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/apiserver/ApiServer.java", "0",
                list.getPath(), co.mellevel.lib.fb.util.Util.getAppSignature(app)).redirectErrorStream(true).redirectOutput(out).start();
        idleUntil(() -> read(out).contains("\n"));
        String url = read(out).substring(read(out).indexOf("http")).split("\n")[0];
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_servers", url);
    }

    /**
     * Lists one more server, as the operator would.
     */
    public static void listServer(String server) throws Exception {
        Files.write(serverList.toPath(), (server + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /**
     * How many requests to the path the stand-in answered with 200.
     */
    public static int requests(String path) {
        return read(apiOutput).split(path + " -> 200", -1).length - 1;
    }

    public static void stopApiServer() throws Exception {
        idleUntil(() -> !CheckServerThread.isRunning());
        if (OpenVpnService.isRunning()) {
            VpnAgent.getInstance().disconnect();
            idleUntil(() -> !OpenVpnService.isRunning());
        }
        if (apiServer != null) {
            apiServer.destroy();
            apiServer.waitFor();
            apiServer = null;
        }
    }

    /**
     * A launch after the privacy consent (and the system's VPN consent): the manifest's providers
     * are created, and AppContext initialises the app, as it does when "agree_privacy" is stored.
     */
    public static void consented() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProcess.start(app);
        AdTestSupport.freshStart();
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(VpnActivateReceiver.class, "sObserverList", null);
        VpnData.user = null;
        ShadowVpnService.setPrepareResult(null);
        // Animations run on the looper's clock, as the app's timeouts (the connect progress, the
        // splash countdown) are animations.
        ShadowChoreographer.setPaused(true);
        PrefsUtil.putBoolean2(app, "agree_privacy", true);
        AppUtils.initApp(app);
    }

    /**
     * The main screen once the servers are ready.
     */
    public static MainActivity mainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the agent's nodes come from the check's end (step 104)
        idleUntil(() -> !CheckServerThread.isRunning() && VpnAgent.getInstance().getVpnNodes() != null
                && !VpnAgent.getInstance().getVpnNodes().isEmpty());
        return main;
    }

    /**
     * Runs the main looper until the condition holds, its clock no faster than the real one, which
     * the API and openvpn stand-ins run on.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
        }
        fail("not reached in 60 s");
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
