/*
 * Stand-in for the openvpn executable that the app ships (a patched openvpn built for Android),
 * which can't be had. It runs as its own process, started by OpenVpnService as
 * "<executable> --config <file>", and speaks the management dialect that OpenVpnManagementThread
 * implements: it connects to the config's management socket, holds until "hold release", asks for
 * the 'Auth' username and password, and connects to the config's remote host and port over TCP or
 * UDP, as "proto" says. A failed connection is reported as a FATAL line, and the process exits.
 * Otherwise it walks the IFCONFIG, ROUTE, DNSSERVER and OPENTUN requests and the STATE lines up to
 * CONNECTED, and answers "bytecount N" with BYTECOUNT lines of the bytes it moved over that link.
 *
 * What it does not do: no TLS and no tunnel. Its link exchange is one line with the credentials,
 * and the server's first bytes count as the reply; the addresses and routes it asks for are the
 * ones an OpenVPN server commonly pushes. The tun descriptor can't reach it (the host's management
 * socket carries none), so it takes the OPENTUN answer as given and moves no tunnel packets.
 * It exits on "signal SIGINT" or "signal SIGTERM", or when the management socket closes;
 * "signal SIGUSR1", or the server closing the link, restarts the session from the hold.
 */

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class OpenVpn {
    /** openvpn's default time for the server's first answer (hand-window). */
    private static final int HANDSHAKE_TIMEOUT = 60000;
    private static final String[] ROUTES = {"0.0.0.0 128.0.0.0", "128.0.0.0 128.0.0.0"};

    private static SocketChannel management;
    private static final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private static final AtomicLong bytesIn = new AtomicLong();
    private static final AtomicLong bytesOut = new AtomicLong();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> byteCount;
    private static String username = "";
    private static String password = "";
    private static volatile Closeable link;

    public static void main(String[] args) throws Exception {
        Map<String, List<String>> config = readConfig(Path.of(args[Arrays.asList(args).indexOf("--config") + 1]));
        String host = config.get("remote").get(0);
        int port = Integer.parseInt(config.get("remote").get(1));
        boolean udp = !config.getOrDefault("proto", List.of("udp")).get(0).startsWith("tcp");

        management = SocketChannel.open(StandardProtocolFamily.UNIX);
        // A long socket path is a link to a short one: Unix sockets take at most 106 bytes.
        management.connect(UnixDomainSocketAddress.of(Path.of(config.get("management").get(0)).toRealPath()));
        Thread reader = new Thread(OpenVpn::readManagement);
        reader.setDaemon(true);
        reader.start();

        send(">INFO:OpenVPN Management Interface Version 3 -- type 'help' for more info");
        while (true) {
            send(">HOLD:Waiting for hold release:0");
            await("hold release");
            send(">PASSWORD:Need 'Auth' username/password");
            await("password 'Auth'");
            state("RESOLVE");
            state(udp ? "WAIT" : "TCP_CONNECT");
            try {
                link(host, port, udp);
            } catch (IOException e) {
                send(">FATAL:connect to " + host + ":" + port + " (" + (udp ? "udp" : "tcp") + ") failed: " + e);
                System.exit(1);
            }
            state("GET_CONFIG");
            state("ASSIGN_IP");
            needOk("IFCONFIG", "10.8.0.6 255.255.255.252 1500 net30");
            state("ADD_ROUTES");
            for (String route : ROUTES) {
                needOk("ROUTE", route);
            }
            needOk("DNSSERVER", "10.8.0.1");
            needOk("OPENTUN", "tun");
            send(">STATE:" + now() + ",CONNECTED,SUCCESS,10.8.0.6," + host + "," + port + ",,");
            await("restart");
            closeLink();
            state("RECONNECTING");
        }
    }

    /** Connects, sends the credentials and waits for the server's first bytes. */
    private static void link(String host, int port, boolean udp) throws IOException {
        byte[] hello = (username + " " + password + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[2048];
        if (udp) {
            DatagramSocket socket = new DatagramSocket();
            link = socket;
            socket.connect(new InetSocketAddress(host, port));
            socket.setSoTimeout(HANDSHAKE_TIMEOUT);
            socket.send(new DatagramPacket(hello, hello.length));
            bytesOut.addAndGet(hello.length);
            state("AUTH");
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            bytesIn.addAndGet(reply.getLength());
            socket.setSoTimeout(0);
            follow(socket, () -> {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                return packet.getLength();
            });
        } else {
            Socket socket = new Socket();
            link = socket;
            socket.connect(new InetSocketAddress(host, port), HANDSHAKE_TIMEOUT);
            state("WAIT");
            socket.getOutputStream().write(hello);
            bytesOut.addAndGet(hello.length);
            state("AUTH");
            socket.setSoTimeout(HANDSHAKE_TIMEOUT);
            InputStream in = socket.getInputStream();
            int n = in.read(buffer);
            if (n < 0) {
                throw new IOException("connection closed by the server");
            }
            bytesIn.addAndGet(n);
            socket.setSoTimeout(0);
            follow(socket, () -> in.read(buffer));
        }
    }

    private interface Receive {
        int next() throws IOException;
    }

    /** Counts what the server sends from now on; when the link drops, the session restarts. */
    private static void follow(Closeable current, Receive receive) {
        Thread thread = new Thread(() -> {
            try {
                for (int n; (n = receive.next()) >= 0; ) {
                    bytesIn.addAndGet(n);
                }
            } catch (IOException e) {
                // closed by the server, or by closeLink
            }
            if (link == current) {
                commands.add("restart");
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeLink() {
        Closeable current = link;
        link = null;
        try {
            current.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void needOk(String what, String message) throws InterruptedException {
        send(">NEED-OK:Need '" + what + "' confirmation MSG:" + message);
        await("needok '" + what + "'");
    }

    private static void state(String name) {
        send(">STATE:" + now() + "," + name + ",,,,,,");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Waits for the command that starts with the given text; others are dropped. */
    private static String await(String prefix) throws InterruptedException {
        while (true) {
            String command = commands.take();
            if (command.startsWith(prefix)) {
                return command;
            }
        }
    }

    private static synchronized void send(String line) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
            while (buffer.hasRemaining()) {
                management.write(buffer);
            }
        } catch (IOException e) {
            System.exit(0);
        }
    }

    private static void readManagement() {
        InputStream in = new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return management.read(ByteBuffer.wrap(b, off, len));
            }
        };
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                answer(line.trim());
            }
        } catch (IOException e) {
            // the management client went away
        }
        System.exit(0);
    }

    private static void answer(String command) {
        String[] words = command.split(" ", 3);
        switch (words[0]) {
            case "hold":
                send("SUCCESS: hold release succeeded");
                break;
            case "state":
                send("SUCCESS: real-time state notification set to " + words[1].toUpperCase());
                break;
            case "bytecount":
                if (byteCount != null) {
                    byteCount.cancel(false);
                }
                int seconds = Integer.parseInt(words[1]);
                if (seconds > 0) {
                    byteCount = timer.scheduleAtFixedRate(
                            () -> send(">BYTECOUNT:" + bytesIn.get() + "," + bytesOut.get()), seconds, seconds, TimeUnit.SECONDS);
                }
                send("SUCCESS: bytecount interval changed");
                break;
            case "username":
                username = unquote(words[2]);
                send("SUCCESS: " + words[1] + " username entered, but not yet verified");
                break;
            case "password":
                password = unquote(words[2]);
                send("SUCCESS: " + words[1] + " password entered, but not yet verified");
                break;
            case "needok":
                send("SUCCESS: needok command succeeded");
                break;
            case "signal":
                send("SUCCESS: signal " + words[1] + " thrown");
                if (words[1].equals("SIGUSR1")) {
                    command = "restart";
                } else {
                    state("EXITING");
                    System.exit(0);
                }
                break;
            default:
                send("ERROR: unknown command, enter 'help' for more options");
                return;
        }
        commands.add(command);
    }

    /** Undoes the management client's quoting: "a \"b\"" gives a "b". */
    private static String unquote(String value) {
        if (!value.startsWith("\"")) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                c = value.charAt(++i);
                out.append(c == 'n' ? '\n' : c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Options by name with their arguments; inline blocks such as <ca> are skipped. */
    private static Map<String, List<String>> readConfig(Path file) throws IOException {
        Map<String, List<String>> options = new HashMap<>();
        String block = null;
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (block != null) {
                if (line.equals("</" + block + ">")) {
                    block = null;
                }
            } else if (line.startsWith("<") && line.endsWith(">")) {
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                String[] words = line.split("\\s+");
                options.put(words[0], Arrays.asList(words).subList(1, words.length));
            }
        }
        return options;
    }
}
