/*
 * Checks VpnAgent's activation, server checking, node recommendation and failover against
 * ApiStandIn. Each test calls startAgent, which resets the static state an earlier test left,
 * starts analytics and remote config, creates the agent with a recording Listener and calls
 * prepare. Tests then await the counters and lists that Listener fills: onPrepared calls, onError
 * codes and the nodes offered through tryNextNode. Tear-down waits for the server check and the
 * VPN service to end before stopping the API server.
 */
package co.mellevel.lib;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.host.AppSignature;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.ApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static co.mellevel.lib.vip.ApiStandIn.appSignature;
import static co.mellevel.lib.vip.ApiStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VpnAgent against the API stand-in (stubs/apiserver), started for each test on a free port. The
 * app's own start is left out, so each test starts the agent itself, as the app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnAgentTest {
    /**
     * The first field is read by the tests as country and optional area, the second as the node IP
     * and the fourth as vip or free. getVpnNodes keeps this order.
     */
    private static final String[] SERVERS = {
            "JP | 127.0.0.5 | 10 | vip | tcp:0",
            "US:New York | 127.0.0.2 | 20 | free | tcp:0 udp:0",
            "DE | 127.0.0.4 | 30 | free | tcp:0",
            "US:Dallas | 127.0.0.3 | 40 | free | tcp:0"};

    private ApiStandIn apiServer;
    private VpnAgent agent;
    /**
     * Counts onPrepared calls, so a test can wait for a further prepare by comparing against an
     * earlier count.
     */
    private int prepared;
    private final List<Integer> errors = new ArrayList<>();
    private final List<String> nextNodes = new ArrayList<>();

    @Test
    public void prepareActivatesTheUserAndOffersTheServedServers() throws Exception {
        startAgent(appSignature(), SERVERS);
        await(() -> prepared > 0);

        assertEquals(1001, VpnData.user.mVpnId);
        assertEquals(Arrays.asList("127.0.0.5", "127.0.0.2", "127.0.0.4", "127.0.0.3"), ips(agent.getVpnNodes()));
        assertTrue(agent.getVpnNodes().get(0).isVip());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aSecondPrepareWithValidServersChecksNothing() throws Exception {
        startAgent(appSignature(), SERVERS);
        // Waiting for the check to end as well means the second prepare below is not overlapped by
        // the first one's check.
        await(() -> prepared > 0 && !CheckServerThread.isRunning());
        List<Integer> steps = new ArrayList<>();
        // Registered only after the first prepare, so steps sees only what the second prepare
        // broadcasts.
        VpnActivateReceiver.regObserver(agent.getContext(), steps::add);
        int before = prepared;

        agent.prepare();
        await(() -> prepared > before);
        // Idling the main looper runs anything queued there, so a CHECK_START from the second
        // prepare would be in steps before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(steps.contains(VpnAgent.CHECK_START));
    }

    @Test
    public void anActivationRefusedAsUnauthorizedEndsInError7() throws Exception {
        // ApiStandIn accepts only appSignature(), so activation is refused. The agent should
        // report error 7, keep no user and never call onPrepared.
        startAgent("the signature of another app", SERVERS);
        await(() -> errors.contains(7));

        assertTrue(agent.isFailToAuthorize());
        assertNull(VpnData.user);
        assertEquals(0, prepared);
    }

    @Test
    public void aServerWhosePortIsClosedIsDropped() throws Exception {
        // The trailing down marks DE's port as closed, so only New York passes the check and stays
        // in validServers.
        startAgent(appSignature(), "US:New York | 127.0.0.2 | 20 | free | tcp:0", "DE | 127.0.0.4 | 30 | free | tcp:0 | down");
        await(() -> prepared > 0);

        assertEquals(Arrays.asList("127.0.0.2"), ips(agent.getVpnNodes()));
        assertEquals(1, VpnData.validServers.size());
    }

    @Test
    public void recommendedNodesMatchCountryAndAreaAndAreNeverVipForAFreeUser() throws Exception {
        startAgent(appSignature(), SERVERS);
        await(() -> prepared > 0);

        // JP has only a vip server, so it gives null. With no country, the first free server in
        // list order (New York) is chosen. The next US node walks the free servers and wraps: New
        // York → Dallas → New York.
        assertEquals("127.0.0.3", VpnAgent.getRecommendedNode("US", "Dallas", true).getIp());
        assertEquals("127.0.0.2", VpnAgent.getRecommendedNode(null, null, true).getIp());
        assertNull(VpnAgent.getRecommendedNode("JP", null, true));
        VpnNode newYork = VpnAgent.getRecommendedNode("US", "New York", false);
        VpnNode dallas = VpnAgent.getNextRecommendedNode(newYork, "US", null, true);
        assertEquals("127.0.0.3", dallas.getIp());
        assertEquals("127.0.0.2", VpnAgent.getNextRecommendedNode(dallas, "US", null, true).getIp());
    }

    @Test
    public void sameCountryFailoverPassesVipServersOverForAFreeUser() throws Exception {
        // With a null prepare result, VpnService.prepare reports permission as already granted, so
        // connect proceeds without waiting on onAuth.
        ShadowVpnService.setPrepareResult(null);
        startAgent(appSignature(), "US:VIP | 127.0.0.6 | 5 | vip | tcp:0", "US:New York | 127.0.0.2 | 20 | free | tcp:0",
                "US:Dallas | 127.0.0.3 | 40 | free | tcp:0");
        await(() -> prepared > 0);
        agent.setChangeCountry(false);

        // With the stand-in gone its servers refuse connections, so the session on Dallas fails
        // and the agent offers the next US server a free user may have.
        apiServer.stop();
        agent.connect(VpnAgent.getRecommendedNode("US", "Dallas", false));
        await(() -> !nextNodes.isEmpty());
        assertEquals(Arrays.asList("127.0.0.2"), nextNodes);
    }

    @Test
    public void withoutTheApiServerTheBundledServerListIsChecked() throws Exception {
        int closedPort;
        // Port 0 binds a free port; once the socket closes, connections to it are refused, so
        // every API request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        startAgent("http://127.0.0.1:" + closedPort);
        List<Integer> steps = new ArrayList<>();
        VpnActivateReceiver.regObserver(agent.getContext(), steps::add);
        await(() -> steps.contains(VpnAgent.CHECK_FINISH));

        assertNull(VpnData.user);
        // None of these came from ApiStandIn; the agent fell back to its bundled list and checked
        // it.
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5"), hosts(VpnData.allServers));
    }

    @After
    public void stopApiServer() throws Exception {
        // The server check and the VPN service are left to finish before the API server stops, so
        // no thread from this test runs into the next one.
        await(() -> !CheckServerThread.isRunning());
        agent.disconnect();
        await(() -> !OpenVpnService.isRunning());
        if (apiServer != null) {
            apiServer.stop();
        }
    }

    /**
     * Starts the stand-in with the servers and the app signature it accepts, then the agent as
     * the app does, with the stand-in as its API server.
     */
    private void startAgent(String acceptedSignature, String... servers) throws Exception {
        apiServer = new ApiStandIn(acceptedSignature, servers);
        startAgent(apiServer.url);
    }

    private void startAgent(String url) {
        Application app = RuntimeEnvironment.getApplication();
        AppSignature.install(app);
        // The agent takes its API server address from this metadata key, so its requests go to
        // url.
        ApiStandIn.setMetaData("api_servers", url);
        // A new app starts without the agent, user and observers an earlier test left behind.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(VpnActivateReceiver.class, "sObserverList", null);
        VpnData.user = null;
        // The analytics and remote config that the app starts first.
        StatAgent.init(app);
        FirebaseConfigManager.updateOnlineConfig(app, 0);
        agent = VpnAgent.init(app);
        agent.addVpnListener(new Listener());
        // prepare begins activation and fetching the server list; the results arrive through
        // Listener.
        agent.prepare();
    }

    private static List<String> ips(List<VpnNode> nodes) {
        List<String> ips = new ArrayList<>();
        for (VpnNode node : nodes) {
            ips.add(node.getIp());
        }
        return ips;
    }

    private static List<String> hosts(List<VpnServer> servers) {
        List<String> hosts = new ArrayList<>();
        for (VpnServer server : servers) {
            hosts.add(server.host);
        }
        return hosts;
    }

    /**
     * Only onPrepared, onError and tryNextNode record anything, and tryNextPort and tryNextNode
     * both return false.
     */
    private class Listener implements VpnListener {
        @Override
        public void onPrepared() {
            prepared++;
        }

        @Override
        public void onError(int code, String msg) {
            errors.add(code);
        }

        @Override
        public void onAuth(Intent prepareIntent) {
        }

        @Override
        public void onConnecting(VpnNode node) {
        }

        @Override
        public void onConnected(VpnNode node) {
        }

        @Override
        public void onDisconnected(VpnNode node) {
        }

        @Override
        public void onTrafficUpdated(long sent, long recv) {
        }

        @Override
        public boolean tryNextPort(int port, String proto) {
            return false;
        }

        @Override
        public boolean tryNextNode(VpnNode node) {
            nextNodes.add(node.getIp());
            return false;
        }
    }
}
