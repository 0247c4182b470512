package co.mellevel.lib.vip;

import android.app.Application;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.host.AppSignature;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The API stand-in (stubs/apiserver) on a free port for one test, with a state dir of its own.
 */
public class ApiStandIn {
    private final Process process;
    private final File out;
    private final File state;
    public final String url;

    /**
     * The stand-in serving the given server lines to the app whose signature it accepts.
     */
    public ApiStandIn(String acceptedSignature, String... servers) throws Exception {
        File dir = Files.createTempDirectory("apiserver").toFile();
        File list = new File(dir, "servers.txt");
        Files.write(list.toPath(), Arrays.asList(servers), StandardCharsets.UTF_8);
        out = new File(dir, "out.txt");
        state = new File(dir, "state");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/apiserver/ApiServer.java",
                "0", list.getPath(), acceptedSignature, state.getPath()).redirectErrorStream(true).redirectOutput(out).start();
        await(() -> output().contains("\n"));
        url = output().substring(output().indexOf("http")).split("\n")[0];
    }

    /**
     * The stand-in with no VPN servers, the app's API server setting pointed at it, and the app
     * started on it as after the user's consent, with the user it activates.
     */
    public ApiStandIn() throws Exception {
        this(appSignature());
        Application app = RuntimeEnvironment.getApplication();
        setMetaData("api_servers", url);
        UrlGenerator.setApiServer(url);

        // A new app starts without the agents, user and observers an earlier test left behind.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(BillingAgent.class, "billingAgent", null);
        ReflectionHelpers.setStaticField(VpnActivateReceiver.class, "sObserverList", null);
        ReflectionHelpers.setStaticField(VipOrderVerifiedReceiver.class, "sObserverList", null);
        VpnData.user = null;
        PrefsUtil.putBoolean2(app, "agree_privacy", true);
        // The start's server checks (the agent's own prepare and the app's) and user updates end
        // before the test goes on, so that none of them overwrites what the test gives the user.
        // The steps are broadcast under the package's action, known once VpnHelper has it.
        List<Integer> steps = new ArrayList<>();
        VpnActivateReceiver.IActivateListener listener = steps::add;
        VpnHelper.init(app);
        VpnActivateReceiver.regObserver(app, listener);
        AppUtils.initApp(app);
        await(() -> VpnData.user != null && VpnData.user.mVpnId != 0 && !CheckServerThread.isRunning()
                && Collections.frequency(steps, VpnAgent.CHECK_FINISH) >= 2
                && Collections.frequency(steps, VpnAgent.ACTIVATE_START) == Collections.frequency(steps, VpnAgent.ACTIVATE_FINISH));
        VpnActivateReceiver.unRegObserver(app, listener);
    }

    /**
     * The signature the host gives the app.
     */
    public static String appSignature() {
        AppSignature.install(RuntimeEnvironment.getApplication());
        return Util.getAppSignature(RuntimeEnvironment.getApplication());
    }

    /**
     * Tells the stand-in of an order, as the store would tell a backend.
     */
    public void order(String purchaseToken, long expiry, boolean autoRenewing) throws Exception {
        give("orders.txt", purchaseToken + "\t" + expiry + "\t" + autoRenewing);
    }

    /**
     * Gives the user a bonus of seconds for the action, as the operator would.
     */
    public void bonus(int userId, String action, long seconds) throws Exception {
        give("bonuses.txt", userId + "\t" + action + "\t" + seconds);
    }

    private void give(String file, String line) throws Exception {
        state.mkdirs();
        Files.write(new File(state, file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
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
