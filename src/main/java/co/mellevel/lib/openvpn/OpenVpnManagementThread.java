/*
 * Runs the openvpn management channel for one VPN session on its own thread. It binds a filesystem
 * local socket in the cache directory, waits for the openvpn client to connect, then reads
 * newline-terminated lines and dispatches each ">CMD:" message. Settings from NEED-OK requests are
 * added to the shared VpnService.Builder until OPENTUN establishes the tun interface and sends its
 * descriptor back over the socket. BYTECOUNT messages drive speed figures, traffic broadcasts and
 * two timeouts that end a stalled session, while STATE messages map to integer statuses for the
 * ManagementListener. When the read loop ends, the sockets are closed, session stats are reported
 * and status 0 is set.
 */
package co.mellevel.lib.openvpn;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnStatus;
import co.mellevel.lib.utils.VpnUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * The process function for managing the connection with openvpn.
 * - set timeout for recv flow for a given period and disconnect if necessary.
 * </pre>
 */

class OpenVpnManagementThread extends Thread {
    /**
     * Milliseconds after the last hold release during which the inbound byte count may stay at
     * zero before processByteCount reports client_init_timeout.
     */
    private static final int VPN_CONNECT_TIMEOUT = 30000;
    /**
     * Milliseconds (5 minutes) the inbound byte count may stay unchanged, counted from
     * mLastRecvTime, before the session is dropped with client_recv_timeout.
     */
    private static final int VPN_DATA_TIMEOUT = 300000;
    private static final String TAG = "openvpn";
    private static StringBuilder mLogBuilder;
    /**
     * Session label passed to VpnService.Builder.setSession in the constructor, so a change made
     * after a thread is built does not reach that thread's builder.
     */
    public static String vpnSessionName = "OpenVPN";
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Static maps keyed by local source port, filled from FORWARD and BYPASS messages; being
     * static, entries outlive this thread and are shared with later sessions, and a repeated
     * source port replaces the earlier entry.
     */
    public static ConcurrentMap<Integer, ForwardItem> tcpForwardPorts = new ConcurrentHashMap<>();
    public static ConcurrentMap<Integer, ForwardItem> udpForwardPorts = new ConcurrentHashMap<>();
    public static ConcurrentMap<Integer, ForwardItem> tcpBypassPorts = new ConcurrentHashMap<>();
    public static ConcurrentMap<Integer, ForwardItem> udpBypassPorts = new ConcurrentHashMap<>();
    /**
     * Set when STATE reports CONNECTED and 0 until then; setStatus uses it to tell a reconnect
     * after a live connection from one during setup.
     */
    private long startTime = 0;
    private long timeDurationInSec;
    private long endTime;
    private int mStatus;
    private OpenVpnService mOpenVpnService;
    private LocalSocket mSocket;
    private LocalSocket mServerSocketLocal;
    /**
     * Descriptors received as ancillary data on the management socket, queued in arrival order and
     * taken one per PROTECTFD request.
     */
    private LinkedList<FileDescriptor> mFDList = new LinkedList();
    /**
     * Builder shared with the service; NEED-OK handlers add DNS, routes, addresses and MTU to it
     * before OPENTUN calls establish.
     */
    private VpnService.Builder mVpnBuilder;

    /**
     * When mReleaseHold is true a HOLD is answered at once; otherwise it is parked via
     * mWaitingForRelease until releaseHold runs.
     */
    private boolean mReleaseHold = true;
    private boolean mWaitingForRelease = false;
    /**
     * Time of the last "hold release", which is also the origin of the connect timeout in
     * processByteCount.
     */
    private long mLastHoldRelease = 0;

    private LocalServerSocket mServerSocket;
    /**
     * Time of the last accepted BYTECOUNT; speeds older than 10 s read as 0, and the next speed is
     * computed over the gap since this value.
     */
    private long mLastTrafficTime = 0;
    /**
     * When the inbound byte count last grew; the receive timeout runs from here.
     */
    private long mLastRecvTime = 0;
    /**
     * Cumulative totals last reported by openvpn, not deltas; each new BYTECOUNT is compared with
     * them to derive speeds.
     */
    private long mLastRecvBytes = 0;
    private long mLastSentBytes = 0;
    private long mLastRecvSpeed = 0;
    private long mLastSentSpeed = 0;
    private ManagementListener mListener;

    /**
     * Port ranges sent to openvpn in the drop-ports command after each hold release; they stay 0
     * when the online config is absent or malformed.
     */
    private int mDropUdpStartPort = 0;
    private int mDropUdpEndPort = 0;
    private int mDropTcpStartPort = 0;
    private int mDropTcpEndPort = 0;
    /**
     * Seconds between BYTECOUNT reports, requested from openvpn with the bytecount command.
     */
    public static final int BYTE_COUNT_INTERVAL = 2;

    /**
     * Callbacks run on the management thread; onError receives the status current when the error
     * happened.
     */
    public interface ManagementListener {

        void onError(int status, String error);

        void onStatus(int status);
    }

    /**
     * Quotes a value for a management command: backslashes, double quotes and newlines are
     * escaped, and the result is wrapped in double quotes if anything changed or it contains a
     * space or '#'. Example: a b becomes "a b", x"y becomes "x\"y", and null gives an empty
     * string. Backslashes are replaced first so the ones added before quotes aren't doubled.
     */
    public static String escapeText(String text) {
        if (text == null) {
            return "";
        }
        String tmp = text.replace("\\", "\\\\");
        tmp = tmp.replace("\"", "\\\"");
        tmp = tmp.replace("\n", "\\n");
        if (!tmp.equals(text) || tmp.contains(" ") || tmp.contains("#")) {
            tmp = "\"" + tmp + "\"";
        }
        return tmp;
    }

    /**
     * Applies the session name, loads the drop port ranges and reports status 3 to the listener
     * before the thread is started.
     */
    public OpenVpnManagementThread(OpenVpnService openVpnService, VpnService.Builder builder, ManagementListener listener) {
        this.mOpenVpnService = openVpnService;
        this.mVpnBuilder = builder;
        mVpnBuilder.setSession(vpnSessionName);
        mListener = listener;
        initDropP2pPort();
        setStatus(3);
    }

    /**
     * <pre>
     * 超过 10 秒未收到流量统计时，返回 0
     * </pre>
     */
    public long getRecvSpeed() {
        if (System.currentTimeMillis() - mLastTrafficTime > 10 * 1000) {
            return 0;
        }

        return mLastRecvSpeed;
    }

    /**
     * <pre>
     * 超过 10 秒未收到流量统计时，返回 0
     * </pre>
     */
    public long getSendSpeed() {
        if (System.currentTimeMillis() - mLastTrafficTime > 10 * 1000) {
            return 0;
        }

        return mLastSentSpeed;
    }

    public int getStatus() {
        return mStatus;
    }

    private void setStatus(int status) {
        // Reconnecting after a connection was established
        if (status == 9 && startTime > 0) {
            StatAgent.onEvent(mOpenVpnService, "auto_reconnect_in_background");
            // Closing both sockets here ends the read loop in run, whose finally block later
            // reports status 0 after this status 9.
            disconnect();
        }
        // The listener is called on every call, even when the status repeats.
        mStatus = status;
        if (mListener != null) {
            mListener.onStatus(status);
        }
    }

    /**
     * Logs, notifies the listener with the current status and records a stats event with the error
     * text and country code; it does not disconnect, so callers that must stop call disconnect
     * afterwards.
     */
    private void setError(String what) {
        Log.w(TAG, what);
        if (mListener != null) {
            mListener.onError(mStatus, what);
        }
        Map<String, String> values = new HashMap<>();
        values.put("error", what);
        values.put("country", VpnUtils.getCountryCode(mOpenVpnService));
        StatAgent.onEvent(mOpenVpnService, "vpn_set_error", values);
    }

    public void run() {
        // Local start of the management session, used for the session length in sendVpnStat; it is
        // separate from the startTime field set on CONNECTED.
        long startTime = System.currentTimeMillis();
        try {
            // A bind failure ends the thread before any accept; the finally block still runs and
            // reports status 0.
            if (openManagementInterface()) {
                setStatus(4);
            } else {
                setError("client_failed_to_run");
                return;
            }

            byte[] buffer = new byte[2048];
            // Holds the tail of the previous read that had no newline yet, so a command split
            // across two reads is joined before parsing.
            String pendingInput = "";

            if (mServerSocket != null) {

                // Blocks until the openvpn client connects to the socket.
                mSocket = mServerSocket.accept();
                InputStream stream = mSocket.getInputStream();

                // Close the management socket after client connected
                closeServerSocket();

                while (true) {
                    int numbytesread = stream.read(buffer);
                    // End of stream, or mSocket cleared by closeClientSocket during disconnect,
                    // stops the loop.
                    if (numbytesread == -1 || mSocket == null) {
                        return;
                    }

                    FileDescriptor[] fdarray = null;
                    try {
                        // Descriptors sent alongside this read are queued in order for later
                        // PROTECTFD requests.
                        fdarray = mSocket.getAncillaryFileDescriptors();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fdarray != null) {

                        Collections.addAll(mFDList, fdarray);
                    }

                    // Each chunk is decoded as UTF-8 and appended to the leftover tail;
                    // processInput handles the complete lines and returns the unfinished rest.
                    String input = pendingInput + (new String(buffer, 0, numbytesread, "UTF-8"));
                    pendingInput = processInput(input);

                }

            }
        } catch (IOException e) {
            // Ignore socket stack traces
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Cleanup runs on every exit path: sockets close, stats are sent for the whole session
            // length in seconds, connection time is recorded and status 0 is reported last.
            closeClientSocket();
            closeServerSocket();
            if (OpenVpnService.isDebug()) {
                Log.i(TAG, String.format("Session finished, IN:%d,  OUT:%d", mLastRecvBytes, mLastSentBytes));
            }
            long endTime = System.currentTimeMillis();
            sendVpnStat((int) ((endTime - startTime) / 1000L));
            caculateConnectionTime();
            setStatus(0);
        }
    }


    /**
     * Reports one session summary with bucketed traffic and duration; lengths below 0 or above
     * 28800 s (8 h) are skipped. Example: 5 MiB over 600 s gives usage "1-10M", time "10-30m" and
     * speed 5242880 / 600 / 1024 = 8 KiB/s.
     */
    private void sendVpnStat(int seconds) {
        if (seconds < 0 || seconds > 28800) {
            return;
        }
        long stat = mLastRecvBytes + mLastSentBytes;
        if (stat < 0 || mOpenVpnService == null) {
            return;
        }

        String usage;
        if (stat <= 0) {
            usage = "0";
        } else if (stat < 1048576L) {
            usage = "<1M";
        } else if (stat < 1048576L * 10) {
            usage = "1-10M";
        } else if (stat < 1048576L * 50) {
            usage = "10-50M";
        } else if (stat < 1048576L * 200) {
            usage = "50-200M";
        } else if (stat < 1073741824L) {
            usage = "200M-1G";
        } else {
            usage = ">1G";
        }

        String time;
        if (seconds < 60) {
            time = "<1m";
        } else if (seconds < 60 * 5) {
            time = "1-5m";
        } else if (seconds < 60 * 10) {
            time = "5-10m";
        } else if (seconds < 60 * 30) {
            time = "10-30m";
        } else if (seconds < 60 * 60) {
            time = "30-60m";
        } else if (seconds < 60 * 60 * 2) {
            time = "1-2h";
        } else {
            time = ">2h";
        }

        Map<String, String> values = new HashMap<>();
        values.put("time", time);
        values.put("usage", usage);
        values.put("country", VpnUtils.getCountryCode(mOpenVpnService));
        // Speed is added only for sessions above 1 MiB and longer than 120 s.
        if (stat > 1048576L && seconds > 120) {
            // Average bytes per second divided by 1024, using integer division at both steps.
            long speed = (stat / seconds) / 1024;
            values.put("speed", String.valueOf(speed));
        }
        StatAgent.onEventValue(mOpenVpnService, "vpn_5_connection_info", values, seconds);
    }

    //calculate the duration time the connection stayed
    private void caculateConnectionTime() {
        // Duration runs from the CONNECTED timestamp in the startTime field to now, in whole
        // seconds; wouldReconect reads it.
        endTime = System.currentTimeMillis();
        timeDurationInSec = (endTime - startTime) / 1000;
    }

    /**
     * Threshold in seconds (5 minutes) used by wouldReconect.
     */
    private static final long DURATION_5MINUTES = 5 * 60;


    /**
     * Clearing mSocket also makes the read loop in run stop after its next read.
     */
    private void closeClientSocket() {
        try {
            if (mSocket != null && !mSocket.isClosed()) {
                mSocket.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mSocket = null;
    }

    /**
     * Closes the server socket and the bound local socket behind it, then clears both; errors are
     * printed and otherwise ignored.
     */
    private void closeServerSocket() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
            if (mServerSocketLocal != null) {
                mServerSocketLocal.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mServerSocket = null;
        mServerSocketLocal = null;
    }

    private boolean openManagementInterface() {
        // Could take a while to open connection
        int tries = 8;

        // Filesystem socket path in the app cache directory, where the openvpn client is expected
        // to connect.
        String socketName = (mOpenVpnService.getCacheDir().getAbsolutePath() + "/" + "mgmtsocket");
        //Could take a while till the service get created
        mServerSocketLocal = new LocalSocket();
        // Up to 8 bind attempts with a 500 ms pause after each failure, about 4 s at most.
        while (tries > 0 && mServerSocketLocal != null && !mServerSocketLocal.isBound()) {
            try {
                mServerSocketLocal.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e.printStackTrace();
                }
            }

            tries--;
        }

        if (mServerSocketLocal == null || !mServerSocketLocal.isBound()) {
            if (OpenVpnService.isDebug()) {
                Log.w(TAG, "Management server socket unbound");
            }
            return false;
        }
        try {
            // The server socket is built from the bound socket's descriptor, so both fields share
            // one underlying socket and both are closed in closeServerSocket.
            mServerSocketLocal.setSoTimeout(5000);
            mServerSocket = new LocalServerSocket(mServerSocketLocal.getFileDescriptor());
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes a raw command, so callers must include the trailing newline. Nothing is written when
     * no client is connected, and write errors are dropped.
     */
    private void managmentCommand(String cmd) {
        if (OpenVpnService.isDebug()) {
            Log.d(TAG, "<:" + cmd);
        }
        try {
            if (mSocket != null && mSocket.getOutputStream() != null) {
                mSocket.getOutputStream().write(cmd.getBytes());
                mSocket.getOutputStream().flush();
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Reads the int descriptor through FileDescriptor.getInt$ by reflection, exempts it from the
     * VPN with VpnService.protect, then closes that descriptor natively. Any failure is only
     * logged.
     */
    private void protectFileDescriptor(FileDescriptor mFileDescriptor) {
        try {
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            int fdint = (Integer) getInt.invoke(mFileDescriptor);
            mOpenVpnService.protect(fdint);
            NativeUtils.jniclose(fdint);

        } catch (Throwable e) {
            Log.w(TAG, "Failed to retrieve fd from socket " + mFileDescriptor + ":" + e);
        }
    }


    /**
     * @return line not ending with \n
     */
    private String processInput(String pendingInput) {
        // Consumes every complete line; example: "a\nb\r\nc" runs processCommand on "a" then "b"
        // and returns "c" to be joined with the next read.
        while (pendingInput.contains("\n")) {
            // A limit of 2 peels off one line per pass, and \r?\n also accepts CRLF endings.
            String[] tokens = pendingInput.split("\\r?\\n", 2);
            processCommand(tokens[0]);
            if (tokens.length == 1) {
                // No second part, newline was at the end
                pendingInput = "";
            } else {
                pendingInput = tokens[1];
            }
        }
        return pendingInput;
    }

    private void processCommand(String command) {
        if (OpenVpnService.isDebug()) {
            Log.d(TAG, ">:" + command);
        }

        // Real-time messages look like ">CMD:argument"; splitting at the first colon keeps any
        // further colons inside the argument.
        if (command.startsWith(">") && command.contains(":")) {

            String[] parts = command.split(":", 2);
            String cmd = parts[0].substring(1);
            String argument = parts[1];

            if (cmd.equals("INFO")) {
                // Ignore greeting from management
                return;
            }

            if (cmd.equals("PASSWORD")) {
                processPWCommand(argument);
            } else if (cmd.equals("HOLD")) {
                handleHold();
            } else if (cmd.equals("NEED-OK")) {
                processNeedCommand(argument);
            } else if (cmd.equals("BYTECOUNT")) {
                processByteCount(argument);
            } else if (cmd.equals("STATE")) {
                processState(argument);
            } else if (cmd.equals("PROXY")) {
                processProxyCMD(argument);
            } else if (cmd.equals("LOG")) {
                processLogMessage(argument);
            } else if (cmd.equals("RSA_SIGN")) {
                processSignCommand(argument);
            } else if (cmd.equals("FATAL")) {
                processFatalCommand(argument);
            } else if (cmd.equals("NOTIFY")) {
                processNotify(argument);
            } else if (cmd.equals("FORWARD")) {
                processForward(argument);
            } else if (cmd.equals("BYPASS")) {
                processBypass(argument);
            } else {
                Log.w(TAG, "MGMT: Got unrecognized command" + command);
            }
        } else if (command.startsWith("SUCCESS:")) {
        } else {
            // Lines that are neither real-time messages nor SUCCESS replies are only logged;
            // SUCCESS replies to sent commands are accepted silently.
            Log.w(TAG, "Got unrecognized line from managment" + command);

        }
    }

    /**
     * When releases are allowed the HOLD is answered now; otherwise it waits for releaseHold.
     */
    private void handleHold() {
        if (mReleaseHold) {
            releaseHoldCmd();
        } else {
            mWaitingForRelease = true;
        }

    }

    private void releaseHoldCmd() {
        // A release within 5 s of the previous one sleeps 3 s first, spacing out rapid HOLD
        // cycles.
        if ((System.currentTimeMillis() - mLastHoldRelease) < 5000) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mWaitingForRelease = false;
        mLastHoldRelease = System.currentTimeMillis();
        // The timestamps restart here. The 30 s connect timeout is measured from
        // mLastHoldRelease, the receive timeout from mLastRecvTime. Speed is measured from
        // mLastTrafficTime.
        mLastRecvTime = mLastTrafficTime = System.currentTimeMillis();
        // After the release, openvpn is asked for BYTECOUNT every BYTE_COUNT_INTERVAL seconds,
        // real-time STATE messages, and the drop-ports ranges as UDP start, UDP end, TCP start,
        // TCP end.
        managmentCommand("hold release\n");
        managmentCommand("bytecount " + BYTE_COUNT_INTERVAL + "\n");
        managmentCommand("state on\n");

        managmentCommand("drop-ports " + mDropUdpStartPort + "," + mDropUdpEndPort + "," + mDropTcpStartPort + "," + mDropTcpEndPort + "\n");
    }


    /**
     * Called by reconnect after signalusr1; re-enables releases and answers any HOLD that arrived
     * while they were off.
     */
    private void releaseHold() {
        mReleaseHold = true;
        if (mWaitingForRelease) {
            releaseHoldCmd();
        }

    }

    /**
     * Every proxy query is answered with no proxy.
     */
    private void processProxyCMD(String argument) {
        managmentCommand("proxy NONE\n");
    }


    /**
     * The second comma-separated field names the state; unknown states leave the status unchanged.
     * CONNECTED also stamps startTime, which makes a later RECONNECTING disconnect in setStatus.
     */
    private void processState(String argument) {
        try {
            String[] args = argument.split(",");
            if (args.length > 1) {
                if (args[1].equals("WAIT")) {
                    setStatus(5);
                } else if (args[1].equals("AUTH")) {
                    setStatus(6);
                } else if (args[1].equals("GET_CONFIG")) {
                    setStatus(7);
                } else if (args[1].equals("CONNECTED")) {
                    startTime = System.currentTimeMillis();
                    setStatus(8);
                } else if (args[1].equals("RECONNECTING")) {
                    setStatus(9);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * A NOTIFY whose second field is server-pushed-connection-reset reports killed_by_server and
     * ends the session.
     */
    private void processNotify(String argument) {
        try {
            String[] args = argument.split(",");
            if (args.length > 1) {
                if (args[1].equals("server-pushed-connection-reset")) {
                    setError("killed_by_server");
                    disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processForward(String argument) {
        String[] args = argument.split(",");
        if (args.length < 3) {
            Log.w(TAG, "Invalid forward message:" + argument);
            return;
        }
        try {
            ConcurrentMap<Integer, ForwardItem> forwardPorts;
            if (args[0].equalsIgnoreCase("tcp")) {
                forwardPorts = tcpForwardPorts;
            } else if (args[0].equalsIgnoreCase("udp")) {
                forwardPorts = udpForwardPorts;
            } else {
                return;
            }
            String[] ips = args[2].split(":");
            int srcPort = Integer.valueOf(args[1].split(":")[1]);
            ForwardItem item = new ForwardItem();
            item.srcPort = srcPort;
            item.remoteIp = ips[0];
            item.remotePort = Integer.valueOf(ips[1]);
            forwardPorts.put(srcPort, item);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same format and parsing as processForward, stored in the bypass maps instead.
     */
    private void processBypass(String argument) {
        String[] args = argument.split(",");
        if (args.length < 3) {
            Log.w(TAG, "Invalid bypass message:" + argument);
            return;
        }
        try {
            ConcurrentMap<Integer, ForwardItem> bypassPorts;
            if (args[0].equalsIgnoreCase("tcp")) {
                bypassPorts = tcpBypassPorts;
            } else if (args[0].equalsIgnoreCase("udp")) {
                bypassPorts = udpBypassPorts;
            } else {
                return;
            }
            String[] ips = args[2].split(":");
            int srcPort = Integer.valueOf(args[1].split(":")[1]);
            ForwardItem item = new ForwardItem();
            item.srcPort = srcPort;
            item.remoteIp = ips[0];
            item.remotePort = Integer.valueOf(ips[1]);
            bypassPorts.put(srcPort, item);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * BYTECOUNT carries cumulative "in,out" totals. Checks run in order: zero inbound 30 s after
     * hold release ends the session as client_init_timeout; inbound unchanged for 300 s since
     * mLastRecvTime ends it as client_recv_timeout; otherwise speeds and totals are updated and
     * broadcast.
     */
    private void processByteCount(String argument) {
        try {
            String[] args = argument.split(",");
            long newInBytes = Long.valueOf(args[0]);
            long newOutBytes = Long.valueOf(args[1]);
            long curTime = System.currentTimeMillis();


            if (newInBytes == 0 && curTime - mLastHoldRelease > VPN_CONNECT_TIMEOUT) {
                setError("client_init_timeout");
                disconnect();
            } else if (newInBytes == mLastRecvBytes && curTime - mLastRecvTime > VPN_DATA_TIMEOUT) {
                setError("client_recv_timeout");
                disconnect();
            } else {
                // Speed is computed only for gaps between 1 s and 60 s; example: inbound rising
                // from 100000 to 300000 over 2000 ms gives 200000 * 1000 / 2000 = 100000 B/s.
                // Outside that window both speeds are 0.
                long timeDiff = curTime - mLastTrafficTime;
                if (timeDiff > 1000 && timeDiff < 60 * 1000) {
                    mLastRecvSpeed = (newInBytes - mLastRecvBytes) * 1000 / timeDiff;
                    mLastSentSpeed = (newOutBytes - mLastSentBytes) * 1000 / timeDiff;
                } else {
                    mLastRecvSpeed = 0;
                    mLastSentSpeed = 0;
                }
                // mLastRecvTime moves only when inbound grows, so the receive timeout counts time
                // without new data.
                if (newInBytes != mLastRecvBytes) {
                    mLastRecvTime = curTime;
                }
                mLastRecvBytes = newInBytes;
                mLastSentBytes = newOutBytes;
                mLastTrafficTime = curTime;

                if (VpnData.user != null) {
                    // Passes the combined cumulative total, not the change since the last report.
                    VpnData.user.updateUsed(mLastRecvBytes + mLastSentBytes);
                }

                // Runs after the fields are updated so the broadcast carries the new totals and
                // speeds.
                sendTrafficBroadcast();
                VpnStatus.updateByteCount(newInBytes, newOutBytes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processFatalCommand(String argument) {
        setError("FATAL:" + argument);
        disconnect();
    }

    private void processLogMessage(String argument) {
    }

    /**
     * The request name is the text between the first two single quotes and extra is everything
     * after the first colon. Most requests apply the value to the builder and reply "needok 'NAME'
     * ok"; PERSIST_TUN_ACTION replies NOACTION and unknown names get no reply.
     */
    private void processNeedCommand(String argument) {
        int p1 = argument.indexOf('\'');
        int p2 = argument.indexOf('\'', p1 + 1);

        String needed = argument.substring(p1 + 1, p2);
        String extra = argument.split(":", 2)[1];

        String status = "ok";

        if (needed.equals("PROTECTFD")) {
            // Pairs queued descriptors with PROTECTFD requests in arrival order.
            FileDescriptor fdtoprotect = mFDList.pollFirst();
            protectFileDescriptor(fdtoprotect);
        } else if (needed.equals("DNSSERVER")) {
            mVpnBuilder.addDnsServer(extra);
        } else if (needed.equals("DNSDOMAIN")) {
            mVpnBuilder.addSearchDomain(extra);
        } else if (needed.equals("ROUTE")) {
            // ROUTE extra is "address mask" separated by a space; NetworkAddress turns it into the
            // network address and prefix length for addRoute.
            String[] routeparts = extra.split(" ");
            if (routeparts.length >= 2) {
                NetworkAddress na = new NetworkAddress(routeparts[0], routeparts[1]);
                mVpnBuilder.addRoute(na.getNetworkAddress(), na.getPrefixLength());

            } else {
                Log.w(TAG, "Invalid ROUTE message:" + extra);
            }
        } else if (needed.equals("ROUTE6")) {
            // ROUTE6 extra is "address/prefix".
            String[] routeparts = extra.split("/");
            if (routeparts.length >= 2) {
                mVpnBuilder.addRoute(routeparts[0], Integer.valueOf(routeparts[1]));
            } else {
                Log.w(TAG, "Invalid ROUTE6 message:" + extra);
            }

        } else if (needed.equals("IFCONFIG")) {
            String[] ifconfigparts = extra.split(" ");
            if (ifconfigparts.length >= 3) {
                int mtu = Integer.parseInt(ifconfigparts[2]);
                mVpnBuilder.setMtu(mtu);

                int netMask;
                if (ifconfigparts.length >= 4 && ifconfigparts[3].equals("net30")) {
                    netMask = 30;
                } else {
                    netMask = 31;
                }
                mVpnBuilder.addAddress(ifconfigparts[0], netMask);
            } else {
                Log.w(TAG, "Invalid ifconfig message:" + extra);
            }

        } else if (needed.equals("IFCONFIG6")) {
            String[] ifconfigparts = extra.split("/");
            if (ifconfigparts.length >= 2) {
                mVpnBuilder.addAddress(ifconfigparts[0], Integer.valueOf(ifconfigparts[1]));
            } else {
                Log.w(TAG, "Invalid IFCONFIG6 message:" + extra);
            }

        } else if (needed.equals("PERSIST_TUN_ACTION")) {
            status = "NOACTION";
        } else if (needed.equals("OPENTUN")) {
            // On success sendTunFD has already replied, so returning avoids a second needok;
            // failure replies cancel.
            if (sendTunFD(needed, extra))
                return;
            else
                status = "cancel";
        } else {
            Log.e(TAG, "Unkown needok command " + argument);
            return;
        }

        String cmd = String.format(Locale.US, "needok '%s' %s\n", needed, status);
        managmentCommand(cmd);
    }

    /**
     * Only "tun" is accepted. establish builds the interface from everything added to the builder
     * so far; its descriptor is wrapped via FileDescriptor.setInt$, attached to the needok reply
     * as ancillary data, detached so later writes carry none, and the local ParcelFileDescriptor
     * is then closed.
     */
    private boolean sendTunFD(String needed, String extra) {
        if (!extra.equals("tun")) {
            // We only support tun
            String errmsg = String.format("Device type %s requested, but only tun is possible with the Android API, sorry!", extra);

            Log.w(TAG, errmsg);
            return false;
        }


        ParcelFileDescriptor pfd = mVpnBuilder.establish();
        // establish returns null when the app is not prepared for VPN; the caller then replies
        // cancel.
        if (pfd == null) {
            return false;
        }
        int fdint = pfd.getFd();
        try {

            // Wrap the tun fd in a FileDescriptor so it can be passed over the management socket
            Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
            FileDescriptor mFDtoSend = new FileDescriptor();
            setInt.invoke(mFDtoSend, fdint);

            FileDescriptor[] mFDarray = {mFDtoSend};
            mSocket.setFileDescriptorsForSend(mFDarray);
            String cmd = String.format(Locale.US, "needok '%s' %s\n", needed, "ok");
            managmentCommand(cmd);

            mSocket.setFileDescriptorsForSend(null);
            pfd.close();
            if (OpenVpnService.isDebug()) {
                Log.i(TAG, "Sending VPN Service FD to openvpn client:" + fdint);
            }

            return true;
        } catch (Exception e) {
            Log.w(TAG, "Could not send fd over socket:" + e);
        }

        return false;
    }

    private void processPWCommand(String argument) {
        //argument has the form  '<type>' 'password'
        //			   or     'Auth'

        String type = null;
        try {
            // The type is the text between the first two single quotes; a "Verification Failed"
            // line ends the session with an AUTH error instead of sending credentials.
            int p1 = argument.indexOf('\'');
            int p2 = argument.indexOf('\'', p1 + 1);

            type = argument.substring(p1 + 1, p2);
            if (argument.startsWith("Verification Failed")) {
                proccessPWFailed(type, argument.substring(p2 + 1));
                return;
            }
        } catch (StringIndexOutOfBoundsException b) {
            Log.e(TAG, "Could not parse management Password command: " + argument);
            return;
        }


        // Private Key gets the account as its password; Auth gets the account as username plus the
        // password, each quoted by escapeText. Other types get no reply.
        if (type.equals("Private Key")) {
            managmentCommand(String.format(Locale.US, "password '%s' %s\n", type, escapeText(VpnUtils.getVpnAccount())));
        } else if (type.equals("Auth")) {
            managmentCommand(String.format(Locale.US, "username '%s' %s\n", type, escapeText(VpnUtils.getVpnAccount())));
            managmentCommand(String.format(Locale.US, "password '%s' %s\n", type, escapeText(VpnUtils.getVpnPassword())));
        } else {
            String msg = String.format(Locale.US, "Openvpn requires Authentication type '%s' but no password/key information available", type);
            Log.w(TAG, msg);
        }

    }

    private void proccessPWFailed(String needed, String args) {
        setError("AUTH:" + needed + args);
        disconnect();
    }

    public static String getSignedData(String b64data) {
        return null;
    }


    /**
     * Turns automatic hold release off, then asks openvpn to restart with SIGUSR1 unless a HOLD is
     * already parked.
     */
    private void signalusr1() {
        mReleaseHold = false;
        /* Ignore signal when we are not running anymore */
        if (!mWaitingForRelease) {
            managmentCommand("signal SIGUSR1\n");
        }
    }

    /**
     * An empty or null signature is answered with an empty rsa-sig block and then the session is
     * closed; otherwise the signature is sent between rsa-sig and END.
     */
    private void processSignCommand(String argument) {
        String signed_string = getSignedData(argument);

        if (TextUtils.isEmpty(signed_string)) {
            managmentCommand("rsa-sig\n");
            managmentCommand("\nEND\n");
            disconnect();
        } else {
            managmentCommand("rsa-sig\n");
            managmentCommand(signed_string);
            managmentCommand("\nEND\n");
        }
    }


    /**
     * Speeds are read through the getters, so they drop to 0 after 10 s without BYTECOUNT.
     */
    private void sendTrafficBroadcast() {

        if (OpenVpnService.isDebug()) {
            Log.v(TAG, "Up:" + getSendSpeed() + " b/s, Down:" + getRecvSpeed() + " b/s");
        }

        Intent vpnTrafficIntent = new Intent(VpnHelper.getVpnTrafficBroadcastAction());
        vpnTrafficIntent.putExtra("sent", mLastSentBytes);
        vpnTrafficIntent.putExtra("recv", mLastRecvBytes);
        vpnTrafficIntent.putExtra("upload_speed", getSendSpeed());
        vpnTrafficIntent.putExtra("down_speed", getRecvSpeed());
        mOpenVpnService.sendBroadcast(vpnTrafficIntent);
    }


    /**
     * signalusr1 turns hold release off and signals, then releaseHold turns it back on and answers
     * any parked HOLD; a HOLD arriving later is answered at once.
     */
    public void reconnect() {
        signalusr1();
        releaseHold();
    }

    /**
     * SIGINT is sent before the sockets close because managmentCommand needs mSocket; closing the
     * client socket also ends the read loop in run.
     */
    public void disconnect() {
        managmentCommand("signal SIGINT\n");
        closeClientSocket();
        closeServerSocket();
    }

    /**
     * True only when the last connection lasted over 5 minutes and received over 200 KiB;
     * timeDurationInSec is set when run finishes.
     */
    public boolean wouldReconect() {
        return timeDurationInSec > DURATION_5MINUTES && (mLastRecvBytes / 1024) > 200;
    }

    /**
     * Expects "udp" and "tcp" arrays of [start, end]; a missing config leaves every port 0, and a
     * parse error keeps whatever was read before it.
     */
    private void initDropP2pPort() {
        JSONObject config = FirebaseConfigManager.getOnlineJson("drop_p2p.json");
        if (config == null) {
            return;
        }
        try {
            JSONArray udp = config.getJSONArray("udp");
            mDropUdpStartPort = udp.getInt(0);
            mDropUdpEndPort = udp.getInt(1);
            JSONArray tcp = config.getJSONArray("tcp");
            mDropTcpStartPort = tcp.getInt(0);
            mDropTcpEndPort = tcp.getInt(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
