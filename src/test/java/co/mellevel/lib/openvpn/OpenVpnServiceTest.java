/*
 * Drives VpnAgent over real sockets on loopback addresses. Each test builds servers whose ports
 * lead to echo threads, closed ports or a socket that never answers. Its start call saves them as
 * the valid servers and waits for onPrepared, then the test connects and polls the Recorder
 * through waitFor while the main looper runs. Recorder keeps the last value of each callback, and
 * its retry flag decides whether the agent may move to another port or node. tearDown disconnects
 * and waits for the service to stop before closing every socket the test opened, so no session or
 * server carries into the next test.
 */
package co.mellevel.lib.openvpn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.LinkAddress;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.host.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VpnAgent's jobs through OpenVpnService, the management thread and the openvpn stand-in, which
 * connects to servers that the tests run on loopback addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnServiceTest {
    /**
     * Holds every listening and accepted socket for tearDown. It is copy-on-write because echo's
     * accept threads add to it while tearDown may be iterating.
     */
    private final List<Closeable> servers = new CopyOnWriteArrayList<>();
    /**
     * JUnit makes a new instance for each test, so the Recorder starts with every field clear.
     */
    private final Recorder listener = new Recorder();
    private Context context;
    /**
     * Set only by start, so tearDown disconnects only in tests that got that far.
     */
    private VpnAgent agent;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ProductTypeManager.init(context);
        // The user granted the VPN consent before.
        ShadowVpnService.setPrepareResult(null);
        // Clears the static agent so that start's VpnAgent.init works for this test's listener,
        // not one left by a previous test.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        if (agent != null) {
            agent.disconnect();
            // Waiting for the service to stop keeps a running session from reaching into the next
            // test.
            waitFor("the session to end", () -> !OpenVpnService.isRunning());
        }
        for (Closeable server : servers) {
            server.close();
        }
    }

    @Test
    public void connectReachesConnectedThroughTheStandIn() throws Exception {
        // echo binds a free port on the same loopback address as the server's host and returns its
        // number.
        VpnServer server = server("127.0.0.1", 10, new DefaultPort("127.0.0.1", "tcp", echo("127.0.0.1")));
        start(server).connect(VpnUtils.getVpnNode(server));

        waitFor("onConnected", () -> listener.connected != null);
        assertEquals("127.0.0.1", listener.connected.getIp());
        assertTrue(agent.isConnected());
        List<LinkAddress> addresses = ReflectionHelpers.getField(ShadowVpnServiceBuilder.getLastEstablished(), "mAddresses");
        assertEquals("10.8.0.6/30", addresses.get(0).toString());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is the service's own, titled Connected once the session is up.
        assertEquals("Connected", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        // It shows the bytes in and out as they are counted.
        waitFor("the byte counts", () -> String.valueOf(shadowOf(shadowOf(notifications).getAllNotifications().get(0))
                .getContentText()).matches("In [0-9.,]+ K?B / Out [0-9.,]+ K?B"));
    }

    @Test
    public void connectWithoutConsentHandsThePrepareIntentToOnAuth() throws Exception {
        VpnServer server = server("127.0.0.1", 10, new DefaultPort("127.0.0.1", "tcp", echo("127.0.0.1")));
        Intent consent = new Intent("consent");
        // A non-null prepare result means consent is missing. The agent passes that very Intent to
        // onAuth, and no session runs.
        ShadowVpnService.setPrepareResult(consent);
        start(server).connect(VpnUtils.getVpnNode(server));

        waitFor("onAuth", () -> listener.auth != null);
        assertEquals(consent, listener.auth);
        assertFalse(OpenVpnService.isRunning());
    }

    @Test
    public void trafficUpdatesReachOnTrafficUpdated() throws Exception {
        VpnServer server = server("127.0.0.1", 10, new DefaultPort("127.0.0.1", "tcp", echo("127.0.0.1")));
        start(server).connect(VpnUtils.getVpnNode(server));

        waitFor("traffic", () -> listener.sent > 0 && listener.recv > 0);
        // The echo server returns every byte, so the two counts end up equal.
        assertEquals(listener.sent, listener.recv);
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        VpnServer server = server("127.0.0.1", 10, new DefaultPort("127.0.0.1", "tcp", echo("127.0.0.1")));
        start(server).connect(VpnUtils.getVpnNode(server));
        waitFor("onConnected", () -> listener.connected != null);

        agent.disconnect();

        // disconnect reaches onDisconnected, the service stops, and the agent no longer reports a
        // connection.
        waitFor("onDisconnected", () -> listener.disconnected != null);
        assertFalse(OpenVpnService.isRunning());
        assertFalse(agent.isConnected());
    }

    @Test
    public void closedPortsMakeTheAgentTryTheNextPortThenTheNextServer() throws Exception {
        // closedPort frees its port at once, so both of the first server's ports refuse. tcp is
        // listed first, then udp.
        VpnServer first = server("127.0.0.1", 10, new DefaultPort("127.0.0.1", "tcp", closedPort()),
                new DefaultPort("127.0.0.1", "udp", closedPort()));
        VpnServer second = server("127.0.0.2", 20, new DefaultPort("127.0.0.2", "tcp", echo("127.0.0.2")));
        // Recorder answers true to every tryNextPort and tryNextNode call, letting the agent move
        // on.
        listener.retry = true;
        start(first, second).connect(VpnUtils.getVpnNode(first));

        waitFor("onConnected", () -> listener.connected != null);
        assertEquals(Arrays.asList(first.getTotalPorts().get(1).port + "/udp"), listener.nextPorts);
        assertEquals(Arrays.asList("127.0.0.2"), listener.nextNodes);
        assertEquals("127.0.0.2", listener.connected.getIp());
    }

    @Test
    public void connectTimeoutStopsASessionThatNeverConnects() throws Exception {
        // A listening socket with backlog 1 that is never accepted: the TCP handshake completes
        // but nothing ever answers, so the session starts yet never connects.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        servers.add(silent);
        VpnServer server = server("127.0.0.1", 10, new DefaultPort("127.0.0.1", "tcp", silent.getLocalPort()));
        start(server).connect(VpnUtils.getVpnNode(server));
        // Waiting for isRunning first shows that the later disconnect comes from the connect
        // timeout, not from a failed start.
        waitFor("the session to start", OpenVpnService::isRunning);

        waitFor("onDisconnected", () -> listener.disconnected != null);
        assertNull(listener.connected);
        assertFalse(OpenVpnService.isRunning());
    }

    @Test
    public void aSessionThatReceivesNothingForFiveMinutesIsDisconnected() throws Exception {
        VpnServer server = server("127.0.0.1", 10, new DefaultPort("127.0.0.1", "tcp", echo("127.0.0.1")));
        start(server).connect(VpnUtils.getVpnNode(server));
        waitFor("traffic", () -> listener.recv > 0);

        // Nothing comes in after the exchange at the start; the byte counts still come every 2 s.
        // The last inbound byte goes five minutes back.
        Object thread = ReflectionHelpers.getField(OpenVpnService.getInstance(), "managementThread");
        // Moving mLastRecvTime back 301 s puts the last inbound byte just past five minutes, which
        // the receive-timeout check then acts on.
        ReflectionHelpers.setField(thread, "mLastRecvTime", System.currentTimeMillis() - 301000);

        waitFor("onDisconnected", () -> listener.disconnected != null);
        // The cause is read from the log under the "openvpn" tag.
        assertTrue(ShadowLog.getLogsForTag("openvpn").stream().anyMatch(log -> "client_recv_timeout".equals(log.msg)));
    }

    /**
     * The agent as the app has it once the servers are checked: they are the valid ones.
     */
    private VpnAgent start(VpnServer... valid) throws InterruptedException {
        // Saved before VpnAgent.init so the agent starts with these servers as the valid list.
        VpnUtils.saveValidServers(context, new ArrayList<>(Arrays.asList(valid)));
        agent = VpnAgent.init(context);
        // The listener is added before the wait, so it catches onPrepared, after which connect may
        // be called.
        agent.addVpnListener(listener);
        waitFor("onPrepared", () -> listener.prepared);
        return agent;
    }

    private static VpnServer server(String host, int load, Port... ports) {
        VpnServer server = new VpnServer("US");
        server.host = host;
        server.load = load;
        // Ports keep the order given, which is the order tcp and then udp are tried in the
        // fallback test.
        server.addPorts(Arrays.asList(ports));
        return server;
    }

    /**
     * A TCP server that sends back what it gets.
     */
    private int echo(String host) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(host));
        servers.add(server);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // Accepted sockets are kept too, so tearDown's close ends their copy loops.
                    servers.add(socket);
                    new Thread(() -> {
                        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                            byte[] buffer = new byte[2048];
                            // read blocks and returns -1 at end of stream, never 0 for a non-empty
                            // buffer, so the loop ends only when the peer closes.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        } catch (IOException e) {
                            // closed
                        }
                    }).start();
                }
            } catch (IOException e) {
                // closed by tearDown
            }
        });
        // A daemon, so a thread blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static int closedPort() throws IOException {
        // The socket closes on return, leaving a port number that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the main looper, its clock kept with the wall clock, until done; a minute at most.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is on the wall clock: 60 s from the first check.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round moves the main looper's clock 100 ms and then sleeps 100 ms. This keeps
            // looper time in step with real time, so the service's timers and the socket threads
            // advance together.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /**
     * Keeps only the last argument of each callback; retry is its answer to both tryNext
     * questions.
     */
    private static class Recorder implements VpnListener {
        boolean retry;
        boolean prepared;
        Intent auth;
        VpnNode connected;
        VpnNode disconnected;
        long sent;
        long recv;
        final List<String> nextPorts = new ArrayList<>();
        final List<String> nextNodes = new ArrayList<>();

        @Override
        public void onPrepared() {
            prepared = true;
        }

        @Override
        public void onError(int code, String msg) {
        }

        @Override
        public void onAuth(Intent prepareIntent) {
            auth = prepareIntent;
        }

        @Override
        public void onConnecting(VpnNode node) {
        }

        @Override
        public void onConnected(VpnNode node) {
            connected = node;
        }

        @Override
        public void onDisconnected(VpnNode node) {
            disconnected = node;
        }

        @Override
        public void onTrafficUpdated(long sent, long recv) {
            this.sent = sent;
            this.recv = recv;
        }

        @Override
        public boolean tryNextPort(int port, String proto) {
            // Recorded as port/proto, for example 40123/udp, the form the fallback test compares
            // against.
            nextPorts.add(port + "/" + proto);
            return retry;
        }

        @Override
        public boolean tryNextNode(VpnNode node) {
            // Only the node's IP is kept, for example 127.0.0.2.
            nextNodes.add(node.getIp());
            return retry;
        }
    }
}
