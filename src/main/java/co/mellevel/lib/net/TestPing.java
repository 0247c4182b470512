/*
 * Runs one probe task per port of every server on a fixed pool of up to 16 threads. Each task
 * writes its success rate, average delay and isConnect back onto the shared Port object. It also
 * counts failed ports in an atomic counter. Once every task has finished, each server's port list
 * is pruned and sorted in place. Call setServer before startTest; the getters reflect the last
 * run.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tests every port (channel) of the servers: a tcp port by connecting to it, a udp port by a
 * datagram that must be answered. Each channel gets its success rate and average time; after the
 * test a server keeps only its reachable ports, fastest first.
 */
public class TestPing {
    /**
     * With 3 attempts and integer division, the success rate can only be 0, 33, 66 or 100 (1*100/3
     * = 33, 2*100/3 = 66).
     */
    private static final int ATTEMPTS = 3;
    /**
     * Milliseconds. It is the tcp connect timeout and the udp receive timeout, so a port that
     * never answers costs about 3 x 3 s.
     */
    private static final int TIMEOUT = 3000;

    private List<VpnServer> servers = new ArrayList<>();
    /**
     * Atomic because test runs concurrently on the pool threads.
     */
    private final AtomicInteger failedChannels = new AtomicInteger();
    private int totalChannels;

    public void setServer(List<VpnServer> servers) {
        this.servers = servers;
    }

    /**
     * Blocks until every channel is tested.
     */
    public void startTest() {
        List<Callable<Void>> tests = new ArrayList<>();
        for (VpnServer server : servers) {
            for (final Port port : server.getTotalPorts()) {
                tests.add(new Callable<Void>() {
                    @Override
                    public Void call() {
                        test(port);
                        return null;
                    }
                });
            }
        }
        // Set before the pool starts, so it counts queued ports even when none turns out
        // reachable.
        totalChannels = tests.size();
        if (tests.isEmpty()) {
            return;
        }

        // Example: 5 ports give 5 threads, 40 ports give 16. invokeAll blocks until every task is
        // done.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(16, tests.size()));
        try {
            for (Future<Void> future : executor.invokeAll(tests)) {
                // Rethrows, wrapped, anything a task threw; the catch below then skips the
                // remaining futures, which are already complete.
                future.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            executor.shutdownNow();
        }

        // Runs only after the pool, so every isConnect is final. The iterator's remove avoids
        // ConcurrentModificationException.
        for (VpnServer server : servers) {
            Iterator<Port> ports = server.getTotalPorts().iterator();
            while (ports.hasNext()) {
                if (!ports.next().isConnect) {
                    ports.remove();
                }
            }
            // Uses Port's own natural ordering, on the pruned list.
            Collections.sort(server.getTotalPorts());
        }
    }

    private void test(Port port) {
        int success = 0;
        long totalTime = 0;
        for (int i = 0; i < ATTEMPTS; i++) {
            long start = System.nanoTime();
            // Any proto other than "udp" (case-insensitive), including null, is probed as tcp.
            if ("udp".equalsIgnoreCase(port.proto) ? probeUdp(port) : probeTcp(port)) {
                success++;
                // At least 1 ms, since a measured time of 0 would count as unmeasured.
                totalTime += Math.max(1, (System.nanoTime() - start) / 1000000);
            }
        }
        port.isConnect = success > 0;
        // Example: 2 of 3 attempts succeed in 40 ms and 60 ms, so the rate is 66 and the delay 100
        // / 2 = 50 ms.
        port.setDelay(success * 100 / ATTEMPTS, success > 0 ? totalTime / success : 0);
        if (!port.isConnect) {
            failedChannels.incrementAndGet();
        }
    }

    private boolean probeTcp(Port port) {
        try (Socket socket = new Socket()) {
            // Success means the TCP handshake completed within TIMEOUT; try-with-resources then
            // closes the socket.
            socket.connect(new InetSocketAddress(port.host, port.port), TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean probeUdp(Port port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            // Only fixes the peer for send and receive; no packet is exchanged yet.
            socket.connect(new InetSocketAddress(port.host, port.port));
            byte[] probe = "ping".getBytes("UTF-8");
            socket.send(new DatagramPacket(probe, probe.length));
            // Succeeds on any reply from the peer within TIMEOUT; a reply longer than 64 bytes is
            // truncated. No reply times out and returns false.
            socket.receive(new DatagramPacket(new byte[64], 64));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getFailedChannels() {
        return failedChannels.get();
    }

    public int getTotalChannels() {
        return totalChannels;
    }
}
