/*
 * Runs one VPN session for the app through a process-wide singleton. It loads the saved user and
 * cached servers, starts activation and server-check threads, picks a server and port, writes a
 * config and starts OpenVpnService, then follows status and traffic broadcasts to notify
 * registered VpnListener objects and send stats. connect() either calls connectNow at once or sets
 * connectPending and calls prepare(), leaving the CHECK_FINISH branch of mActivateListener to
 * finish the job. On a status 0 broadcast, reconnect() tries the current server's remaining ports
 * and then nextServer(), asking listeners whether to go on before posting a one-second
 * ReconnectRunnable. State shared across these paths lives in currentServer, currentPort, the
 * connecting, disconnecting and isNeedReconnect flags, and the static VpnData holder.
 */
package co.mellevel.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.net.HttpTmpUtil;
import co.mellevel.lib.net.SubmitConnRunnable;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.AdTools;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnPrefUtil;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Call init once before anything else: getInstance returns null until then, and the static
 * getNextRecommendedNode dereferences it without a check.
 */
public class VpnAgent {

    /**
     * Step codes handed to the activation observer; this class itself branches only on
     * CHECK_FINISH, ACTIVATE_FINISH and ActivateThread.STEP_FAIL_TO_AUTHORIZE.
     */
    public static final int ACTIVATE_START = 0x65;
    public static final int ACTIVATE_FINISH = 0x66;
    public static final int CHECK_START = 0x67;
    public static final int CHECK_FINISH = 0x68;
    public static final int STEP_ACTIVATE_ERROR = 0x6e;
    public static final int STEP_ACTIVATE_SUCCESS = 0x6f;
    public static final int STEP_PING_SERVER_ERROR = 0x79;
    public static final int STEP_PING_SERVER_SUCCESS = 0x78;
    public static final int STEP_FINISH = 0x82;
    /**
     * Guards vpnListeners in addVpnListener, removeVpnListener, ErrorRunnable and
     * ConnectingRunnable.
     */
    public static Object sLock = new Object();
    private static VpnAgent instance;
    /**
     * Set true by connect and false by disconnect, or by a connected status when isACAppsInstalled
     * finds a listed app; reconnect and ReconnectRunnable both read it before retrying.
     */
    private boolean isNeedReconnect = false;
    private ExecutorService executorService;
    private VpnServer currentServer;
    /**
     * Index into currentServer.getTotalPorts(), not a port number; 0 selects the first port.
     */
    private int currentPort;
    /**
     * Milliseconds; the constructor sets 20 seconds, which is 20000.
     */
    private long connectTimeout;
    /**
     * Set on the handler thread by ConnectingRunnable, so it turns true a little after connectNow
     * returns.
     */
    private boolean connecting;
    /**
     * Stays true from disconnect() until the next connect(); it makes connectNow bail out and
     * makes the timeout checks stop the service, and the status 0 handler uses it to report a drop
     * as shut_down instead of error.
     */
    private boolean disconnecting;
    /**
     * Marks a connect() that arrived before servers were prepared; cleared by connectNow.
     */
    private boolean connectPending;
    private ConnectReceiver connectReceiver;
    private TrafficReceiver trafficReceiver;
    private Context context;
    private Handler handler;
    private List<VpnListener> vpnListeners;
    private List<VpnNode> vpnNodes;
    /**
     * Position in VpnData.validServers used only when changeCountry is true; it is advanced before
     * each lookup and wraps to 0.
     */
    private int nextServerIndex;
    /**
     * The node the caller asked for; null lets getServer fall back to the first server this user
     * may use.
     */
    private VpnNode selectedNode;
    private boolean questRemain = false;
    private boolean failToAuthorize = false;
    /**
     * True when the last server choice wrapped to the start of the list instead of moving forward.
     */
    private boolean reStartLoop;

    /**
     * Wall-clock time of the last service start; 0 before any start, which keeps isTimeout false.
     */
    private long startServiceTime;
    /**
     * 为 true 时按列表顺序切换下一个服务器，否则优先选同 flag 的服务器
     */
    private boolean changeCountry = true;
    /**
     * Reference time for the vpn_6_install_reconnect_succ stat, supplied by the caller.
     */
    private long installReconnectTime;
    /**
     * When true, the next connected status sends the install-reconnect stat and clears the flag.
     */
    private boolean autoReConnect = false;

    /**
     * Keeps the application context so the singleton does not pin an activity. new Handler() binds
     * to the calling thread's looper, so init must run on a looper thread, and every posted
     * listener callback later runs on that thread.
     */
    private VpnAgent(Context context) {
        this.context = context.getApplicationContext();
        handler = new Handler();
        vpnListeners = new ArrayList<>();
        VpnSharePref.init(context);
        setConnectTimeout(20);
        VpnHelper.init(context);
        UrlGenerator.init(context);
        // Within this class the activation observer is registered only here, and only when
        // reactivation is needed at startup.
        if (ActivateUserThread.isNeedReactivate(context)) {
            VpnActivateReceiver.regObserver(context, mActivateListener);
        }

        // The user is loaded synchronously, while the server lists load on a pool thread; vpnNodes
        // stays null until that task ends, which getNextRecommendedNode tolerates.
        VpnData.user = VpnUtils.loadUser(context);

        //在此加载本地server，添加到VpnData.validServers;
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
        VpnData.validServers = VpnUtils.loadValidServers(context);
        vpnNodes = VpnUtils.getVpnNodes(VpnData.validServers);
        VpnData.visibleServers.clear();
        VpnData.visibleServers.addAll(VpnUtils.loadVisibleServers(context));

        // Runs after the lists are loaded so isPrepared sees the cached servers; the handler posts
        // it makes still run on the init thread.
        prepare();
            }
        });

        AdTools.getInstance(context).enableBlockMode(true);
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static VpnAgent init(Context context) {
        if (instance == null) {
            synchronized (VpnAgent.class) {
                if (instance == null) {
                    instance = new VpnAgent(context);
                }
            }
        }

        return instance;
    }

    public static VpnAgent getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    @Deprecated
    public VpnServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Derived from currentServer on each call, so it follows server switches made by reconnect.
     */
    public VpnNode getCurrentNode() {
        return VpnUtils.getVpnNode(currentServer);
    }

    public int getCurrentPort() {
        return currentPort;
    }

    public void setQuestRemain(boolean remain) {
        questRemain = remain;
    }

    public boolean isQuestRemain() {
        return questRemain;
    }

    public void addVpnListener(VpnListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (sLock) {
            vpnListeners.add(listener);
        }
    }

    /**
     * Matches by identity and removes only the first occurrence.
     */
    public boolean removeVpnListener(VpnListener listener) {
        if (listener == null) {
            return false;
        }

        synchronized (sLock) {
            Iterator<VpnListener> iterator = vpnListeners.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == listener) {
                    iterator.remove();
                    return true;
                }
            }

            return false;
        }
    }

    public long getVpnTraffic() {
        return VpnData.getRemainBytes();
    }

    public void prepare() {
        prepare(false);
    }

    /**
     * Does nothing without a network. It either starts an activation thread (reactivation or user
     * update needed) or just sets up the API server, then announces readiness or, when unprepared
     * or forced, starts a fresh server check.
     */
    public void prepare(boolean force) {
        if (!VpnUtils.isNetworkConnected(context)) {
            return;
        }

        boolean asyncActivate = ActivateUserThread.isNeedReactivate(context);
        if (asyncActivate || ActivateUserThread.isNeedUpdateUer()) {
            new ActivateUserThread(context).start();
        } else {
            VpnUtils.setupApiServer();
        }

        if (isPrepared() && !force) {
            handler.post(new PreparedRunnable());
        } else {
            new CheckServerThread(context).start();
        }
    }

    /**
     * Cached servers count only if they were validated under the current app version; for example,
     * stored version 41 with installed version 42 gives false, so an app update forces a recheck.
     */
    public boolean isPrepared() {
        return VpnData.isServerValid()
                && VpnPrefUtil.getInt(context, "version_code_server_valid", 0) == VpnUtils.getVersionCode(context);
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void connect() {
        connect(null, -1);
    }

    public void connect(VpnNode node) {
        connect(node, -1);
    }

    /**
     * A port of -1 means no preferred port. The receivers are created once and kept for the life
     * of the agent; the null checks stop repeated connects from registering them twice.
     */
    public void connect(VpnNode node, int port) {
        isNeedReconnect = true;
        disconnecting = false;

        selectedNode = node;

        if (connectReceiver == null) {
            connectReceiver = new ConnectReceiver();
            registerAppReceiver(connectReceiver, new IntentFilter(VpnHelper.getVpnStatusBroadcastAction()));
        }

        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            registerAppReceiver(trafficReceiver, new IntentFilter(VpnHelper.getVpnTrafficBroadcastAction()));
        }

        // Unprepared: the request waits in connectPending until mActivateListener sees
        // CHECK_FINISH.
        if (!isPrepared()) {
            connectPending = true;
            prepare();
        } else {
            connectNow(port);
        }
    }

    /**
     * From API 33 a dynamically registered receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Clearing isNeedReconnect cancels any ReconnectRunnable still waiting out its one-second
     * delay, and disconnecting makes connectNow return early until connect() is called again.
     */
    public void disconnect() {
        // Between two tries no session runs, so no status 0 comes to end the attempt.
        if (connecting && OpenVpnService.getInstance() == null) {
            handler.post(new DisconnectedRunnable());
        }
        OpenVpnService.stopVpnService();

        connecting = false;
        disconnecting = true;
        isNeedReconnect = false;
    }

    public boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    /**
     * Seconds to milliseconds, computed as long: 20 becomes 20000.
     */
    private void setConnectTimeout(int second) {
        connectTimeout = second * 1000L;
    }

    public void setVpnName(String name) {
        OpenVpnService.setVpnSessionName(name);
    }

    public void setConfigIntent(PendingIntent intent) {
        OpenVpnService.setConfigIntent(intent);
    }

    public void setStoppedNotification(Notification notification) {
        OpenVpnService.setStoppedNotification(notification);
    }

    public void removeStoppedNotification() {
        OpenVpnService.removeStoppedNotification(context);
    }

    public List<VpnNode> getVpnNodes() {
        return vpnNodes;
    }

    public Set<String> getVpnCountries() {
        return VpnData.allCountries;
    }

    public List<VpnNode> getRecommendedFreeNodes() {
        return VpnData.freeNodes;
    }

    public List<VpnNode> getRecommendedVipNodes() {
        return VpnData.vipNodes;
    }

    public List<VpnNode> getGroupedRecommendedFreeNodes(boolean includeRecommend) {
        return VpnUtils.convertGroupToList(VpnData.groupedFreeNodes, false, includeRecommend);
    }

    public List<VpnNode> getGroupedRecommendedVipNodes(boolean includeRecommend) {
        return VpnUtils.convertGroupToList(VpnData.groupedVipNodes, true, includeRecommend);
    }

    public boolean isReStartLoop() {
        return reStartLoop;
    }

    public VpnNode getSelectedNode() {
        return selectedNode;
    }

    /**
     * Only the primary address is passed on to UrlGenerator.
     */
    public void setApiServer(String api, String backup) {
        UrlGenerator.setApiServer(api);
    }

    public static VpnNode getRecommendedNode(String country, String city, boolean includeVip) {
        return getNextRecommendedNode(null, country, city, includeVip);
    }

    public static VpnNode getNextRecommendedNode(VpnNode node, String country, String city, boolean includeVip) {
        return getNextRecommendedNode(node, country, city, includeVip, false);
    }

    /**
     * Finds the given node by IP and searches for the next recommended node after it, then from
     * the start of the list; failing both it returns the given node, which may be null. For nodes
     * A, B, C with node B, the search starts at C; if C does not qualify, it restarts at A. VIP
     * nodes are only considered for VIP users.
     */
    public static VpnNode getNextRecommendedNode(VpnNode node, String country, String city, boolean includeVip, boolean recommendedSort) {
        List<VpnNode> nodes = VpnAgent.getInstance().getVpnNodes();
        if (nodes == null || nodes.size() == 0) {
            return null;
        }

        includeVip = includeVip && VpnData.isVipUser();

        for (int index = 0; index < nodes.size(); index++) {
            if (node != null && node.getIp().equalsIgnoreCase(nodes.get(index).getIp())) {
                VpnNode nextNode = VpnUtils.findNextRecommendedNode(
                        includeVip, country, city, nodes, index + 1, recommendedSort);
                if (nextNode != null) {return nextNode;}
                else {break;}
            }
        }

        VpnNode vpnNode = VpnUtils.findNextRecommendedNode(includeVip, country, city, nodes, 0, recommendedSort);
        if (vpnNode != null) { return vpnNode; }

        return node;
    }

    public void setChangeCountry(boolean change) {
        changeCountry = change;
    }

    public boolean isAutoReConnect() {
        return autoReConnect;
    }

    public void setAutoReConnect(boolean reConnect) {
        autoReConnect = reConnect;
    }

    public void setInstallReconnectTime(long time) {
        installReconnectTime = time;
    }

    //真正执行建立连接
    private void connectNow(int port) {
        // Cleared first so a queued request cannot fire again from a later CHECK_FINISH.
        connectPending = false;

        // A running service or an ongoing disconnect blocks a new attempt.
        if (disconnecting || OpenVpnService.isRunning()) {
            return;
        }

        currentServer = getServer();
        if (currentServer == null) {
            handler.post(new ErrorRunnable(VpnError.NO_SERVER));
            return;
        }

        // No consent yet: listeners receive the system consent intent through AuthRunnable, and
        // nothing retries here, so the caller has to call connect again after the user accepts.
        try {
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                handler.post(new AuthRunnable());
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            handler.post(new ErrorRunnable(VpnError.PREPARE_FAILED));
            return;
        }

        // The last matching entry wins and an unmatched port leaves index 0; with ports 443 udp,
        // 1194 tcp, 443 tcp and port 443, currentPort becomes 2.
        currentPort = 0;
        //如果指定了port，则将当前端口序号设为与之匹配的端口
        if (port != -1) {
            List<Port> ports = currentServer.getTotalPorts();
            for (int i = 0; i < ports.size(); i++) {
                if (ports.get(i).port == port) {
                    currentPort = i;
                }
            }
        }

        // startVpnService posts its own error on failure, so only success is announced here.
        if (startVpnService()) {
            handler.post(new ConnectingRunnable());
        }
    }

    /**
     * 只能从 VpnData.validservers 或者 VpnData.testServer 中取。
     */
    private VpnServer getServer() {
        // A test server matching the selected node's IP is used directly, bypassing the validity
        // and VIP checks below.
        if (selectedNode != null && VpnData.testServer != null && VpnData.testServer.host.equals(selectedNode.getIp())) {//当前为测试服务器
            return VpnData.testServer;
        }

        if (!VpnData.isServerValid()) {
            return null;
        }

        // The selected node is matched by host and skipped if it is VIP and the user is not;
        // otherwise the first server this user may use is taken, and null results if every server
        // is VIP for a non-VIP user.
        VpnServer selectedOne = null;
        if (selectedNode != null) {
            for (VpnServer server : VpnData.validServers) {
                if (server.host.equals(selectedNode.getIp())) {
                    if (selectedNode.isVip() && !VpnData.isVipUser()) {
                        continue;
                    }
                    selectedOne = server;
                    break;
                }
            }
        }
        if (selectedOne == null) {
            for (VpnServer server : VpnData.validServers) {
                if (server.isVipServer && !VpnData.isVipUser()) {
                    continue;
                }
                selectedOne = server;
                break;
            }
        }
        return selectedOne;
    }


    //选取下一个要尝试连接的服务器
    private VpnServer nextServer() {
        // Retries never leave the test server, and there is nothing to advance from without a
        // current server.
        if (!VpnData.isServerValid() || currentServer == null || currentServer == VpnData.testServer) {
            return null;
        }

        // List-order mode ignores where the current server sits. With 3 servers and index 2, the
        // index becomes 3, wraps to 0 and sets reStartLoop. The forward scan skips VIP servers for
        // non-VIP users and does not wrap again, so it can return null.
        if (changeCountry) {
            nextServerIndex++;
            if (nextServerIndex >= VpnData.validServers.size() || nextServerIndex < 0) {
                reStartLoop = true;
                nextServerIndex = 0;
            }
            for (int index = nextServerIndex; index < VpnData.validServers.size(); index++) {
                if (!VpnData.validServers.get(index).isVipServer || VpnData.isVipUser()) {
                    return VpnData.validServers.get(index);
                }
            }

            return null;
        }
        // The flag comes from the selected node, not from the server currently tried, and null
        // means any flag.
        String cFlag = selectedNode == null ? null : selectedNode.getFlag();
        boolean foundCurrent = false;
        //找当前flag中,位于当前服务器之后的下一个服务器
        for (VpnServer server : VpnData.validServers) {
            if (server.isVipServer && !VpnData.isVipUser()) {
                continue;
            }
            if (foundCurrent) {
                if (cFlag != null) {
                    if (server.flag.equalsIgnoreCase(cFlag)) {
                        reStartLoop = false;
                        return server;
                    }
                } else {
                    reStartLoop = false;
                    return server;
                }

            } else {
                if (server.host.equalsIgnoreCase(currentServer.host)) {
                    foundCurrent = true;
                }
            }
        }

        //若上一步没有找到服务器，则从头找当前flag中的服务器
        for (VpnServer server : VpnData.validServers) {
            if (server.isVipServer && !VpnData.isVipUser()) {
                continue;
            }
            if (cFlag != null) {
                if (server.flag.equalsIgnoreCase(cFlag)) {
                    reStartLoop = true;
                    return server;
                }
            } else {
                reStartLoop = true;
                return server;
            }
        }

        //若仍没有找到，则取第一个当前用户可用的服务器
        reStartLoop = true;
        for (VpnServer server : VpnData.validServers) {
            if (server.isVipServer && !VpnData.isVipUser()) {
                continue;
            }
            return server;
        }

        return null;
    }

    //启动openvpn service
    private boolean startVpnService() {
        try {
            // Removing the earlier timer first leaves at most one pending timeout per attempt.
            handler.removeCallbacks(timeoutRunnable);//开始连接，去掉超时判断，判断是否在20秒时间内连接上。
            // Consent can be revoked between attempts, and a retry must not start without it.
            if (VpnService.prepare(context) != null) {
                handler.post(new ErrorRunnable(VpnError.NO_PERMISSION));
                return false;
            }
            // The config is written for the chosen server and port index; a false result or an
            // exception falls through to START_FAILED.
            if (VpnUtils.saveConfigFile(context, currentServer, currentPort)) {
                Intent intent = new Intent(context, OpenVpnService.class);
                context.startService(intent);
                startServiceTime = System.currentTimeMillis();
                handler.postDelayed(timeoutRunnable, connectTimeout);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        handler.post(new ErrorRunnable(VpnError.START_FAILED));
        return false;
    }

    /**
     * A single check connectTimeout after start: it leaves a live connection alone and stops the
     * service if a disconnect is under way or the time limit is reached. Choosing the next port or
     * server happens in ConnectReceiver's status 0 branch.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (OpenVpnService.isConnected()) {
                return;
            }

            if (disconnecting || isTimeout()) {
                OpenVpnService.stopVpnService();
            }
        }
    };

    /**
     * With connectTimeout 20000 and a start at time t, a check at t+20000 or later returns true
     * while no connection is up.
     */
    private boolean isTimeout() {
        return !isConnected()
                && startServiceTime > 0
                && System.currentTimeMillis() - startServiceTime >= connectTimeout;
    }

    public boolean isFailToAuthorize() {
        return failToAuthorize;
    }

    /**
     * Gives up without prompting when consent is missing. Otherwise it steps currentPort and lets
     * the first listener that accepts the new port schedule a retry; when the ports run out or no
     * listener accepts, it resets to port 0, moves to nextServer and asks tryNextNode. For a
     * server with 3 ports at index 2, the step gives 3, which is out of range, so the next server
     * is tried from its first port. A false result makes ConnectReceiver report the disconnect.
     */
    private boolean reconnect() {
        if (currentServer == null || disconnecting || !isNeedReconnect) {
            return false;
        }

        try {
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        currentPort++;
        if (currentPort < currentServer.getTotalPorts().size()) {
            Port port = currentServer.getTotalPorts().get(currentPort);
            reStartLoop = false;
            for (VpnListener listener : vpnListeners) {
                if (listener.tryNextPort(port.port, port.proto)) {
                    handler.postDelayed(new ReconnectRunnable(), 1000);
                    return true;
                }
            }
        }
        currentPort = 0;

        currentServer = nextServer();
        if (currentServer == null) {
            return false;
        }

        for (VpnListener listener : vpnListeners) {
            if (listener.tryNextNode(VpnUtils.getVpnNode(currentServer))) {
                handler.postDelayed(new ReconnectRunnable(), 1000);
                return true;
            }
        }

        return false;
    }

    private class ReconnectRunnable implements Runnable {
        @Override
        public void run() {
            // Checked when the delay ends, so a disconnect during that second cancels the retry.
            if (isNeedReconnect) {
                startVpnService();
            }
        }
    }

    private class PreparedRunnable implements Runnable {
        @Override
        public void run() {
            for (VpnListener listener : vpnListeners) {
                listener.onPrepared();
            }
            StatAgent.onEvent(context, "vpn_4_connect_prepare", "country", VpnUtils.getCountryCode(context));
        }
    }

    /**
     * Delivers a VpnError code together with its message from VpnError.getMessage.
     */
    private class ErrorRunnable implements Runnable {
        private int error;

        public ErrorRunnable(int error) {
            this.error = error;
        }

        @Override
        public void run() {
            synchronized (sLock) {
                for (VpnListener listener : vpnListeners) {
                    listener.onError(error, VpnError.getMessage(error));
                }
            }
            StatUtil.sendStat(context, "vpn_4_connect_error");
        }
    }

    private class AuthRunnable implements Runnable {
        @Override
        public void run() {
            // Consent is checked again when this runs; if it was granted in the meantime, nothing
            // is delivered.
            Intent intent = OpenVpnService.prepare(context);
            if (intent == null) {
                return;
            }

            for (VpnListener listener : vpnListeners) {
                listener.onAuth(intent);
            }
        }
    }

    private class ConnectingRunnable implements Runnable {
        @Override
        public void run() {
            connecting = true;
            // currentServer was set and checked in connectNow before this was posted.
            VpnNode node = VpnUtils.getVpnNode(currentServer);
            synchronized (sLock) {
                for (VpnListener listener : vpnListeners) {
                    listener.onConnecting(node);
                }
            }

            StatUtil.sendStat(context, "vpn_4_connect_start_include_cancel", "host",
                    currentServer.host);
        }
    }


    private class ConnectedRunnable implements Runnable {
        @Override
        public void run() {
            connecting = false;
            VpnNode node = VpnUtils.getVpnNode(currentServer);
            for (VpnListener listener : vpnListeners) {
                listener.onConnected(node);
            }
            // currentServer can be null here after reconnect has run out of servers.
            if (currentServer != null) {
                StatUtil.sendStat(context, "vpn_4_connect_start", "host",
                        currentServer.host);
            } else {
                StatUtil.sendStat(context, "vpn_4_connect_start");
            }
            StatUtil.sendStat(context, "vpn_4_connect_succ");
        }
    }


    private class DisconnectedRunnable implements Runnable {
        @Override
        public void run() {
            connecting = false;
            VpnNode node = VpnUtils.getVpnNode(currentServer);
            for (VpnListener listener : vpnListeners) {
                listener.onDisconnected(node);
            }
        }
    }


    /**
     * connStatus keeps the last meaningful state, so the connected and disconnected callbacks fire
     * once per change even when a status repeats.
     */
    private class ConnectReceiver extends BroadcastReceiver {
        // 状态值：0 未连接，3 开始连接，8 已连接
        private int connStatus = 0;
        private long connStartTime = 0L;
        int mtu = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and is handled as a disconnect.
            int status = intent.getIntExtra("status", 0);
            if (status == 3) {
                connStatus = status;
                connStartTime = System.currentTimeMillis();
            } else if (status == 8) {
                // Only the first 8 in a row sends the connected callback and stats; the steps
                // after this block run on every 8.
                if (connStatus != 8) {
                    connStatus = 8;
                    handler.post(new ConnectedRunnable());
                    AppHelper helper;
                    // Without an app helper the rest of this branch is skipped, including timeout
                    // removal and reactivation.
                    try {
                        helper = HelperFactory.getAppHelper();
                    } catch (AppTypeNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (helper.isMTUTest()) {
                        downloadMtuAndSubmit(connStartTime);
                    } else {
                        submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, true));
                    }
                    if (currentServer != null) {
                        Map<String, String> props = new HashMap<>();
                        // Elapsed milliseconds are rounded to whole seconds: 2400 ms gives 2 and
                        // 2600 ms gives 3.
                        props.put("conn_time", "" + Math.round((System.currentTimeMillis() - connStartTime) / 1000.00f));
                        props.put("host", currentServer.host);
                        props.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                        props.put("type", "success");
                        StatAgent.onEvent(context, "vpn_5_connection_info", props);
                    }
                }

                handler.removeCallbacks(timeoutRunnable);//连接成功，去掉超时判断
                // With any listed app installed, later drops of this session are not retried.
                if (isACAppsInstalled(context)) {
                    isNeedReconnect = false;
                }
                if (autoReConnect) {
                    autoReConnect = false;
                    long time = System.currentTimeMillis();
                    // Whole seconds by integer division: 95500 ms gives 95.
                    long seconds = (time - installReconnectTime) / 1000;
                    sendStat("vpn_6_install_reconnect_succ", "time", String.valueOf(seconds));
                }
                // Checked after every connected status; it returns at once while the user record
                // looks complete.
                reActivateUser();
            } else if (status == 0) {
                int type = ProductTypeManager.getAppType();
                if (currentServer != null) {
                    JSONObject jsonObject = FirebaseConfigManager.getOnlineJson("connect_vpn_param.json");
                    // Limit for counting a user disconnect as shut_down, taken from remote config
                    // with a default of 9000 ms.
                    long timeout = jsonObject != null ? jsonObject.optLong("timeout", 9000L) : 9000L;
                    //disconnecting 根据这个变量区别 shut down 和 error ;
                    // disconnecting 由 vpn agent 来控制; 一旦调用 connect，disconnecting 立刻为false；只有 dis 调用才为 true。
                    //disconnecting 为 true 且未连接已超过 timeout 时, 发 shut down;
                    if (!disconnecting) {
                        // No disconnect was requested, so the drop is an error; connStartTime is
                        // reset so the next report measures from this drop.
                        if (type == ProductTypeManager.APP_TYPE_SNAP) {
                            submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, currentServer.mtu, false));
                        } else {
                            submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, false));
                        }

                        Map<String, String> props = new HashMap<>();
                        props.put("conn_time", "" + Math.round((System.currentTimeMillis() - connStartTime) / 1000.00f));
                        props.put("host", currentServer.host);
                        props.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                        props.put("type", "error");
                        StatAgent.onEvent(context, "vpn_5_connection_info", props);

                        connStartTime = System.currentTimeMillis();
                    } else {
                        // A requested disconnect is reported only if the session never connected
                        // and ran longer than the limit; with 9000 ms, stopping after 12 s reports
                        // shut_down and stopping after 5 s reports nothing.
                        if (connStatus != 8 && System.currentTimeMillis() - connStartTime > timeout) {
                            if (type == ProductTypeManager.APP_TYPE_SNAP) {
                                submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, currentServer.mtu, false));
                            } else {
                                submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, false));
                            }

                            Map<String, String> props = new HashMap<>();
                            props.put("conn_time", "" + Math.round((System.currentTimeMillis() - connStartTime) / 1000.00f));
                            props.put("host", currentServer.host);
                            props.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                            props.put("type", "shut_down");
                            StatAgent.onEvent(context, "vpn_5_connection_info", props);

                            connStartTime = System.currentTimeMillis();
                        }
                    }

                }

                // A scheduled retry hides the drop from listeners, and resetting to 0 lets the
                // next 8 count as a new connection. Otherwise only the first 0 after another state
                // notifies listeners and saves the user.
                if (reconnect()) {
                    connStatus = 0;
                } else if (connStatus != 0) {
                    connStatus = 0;
                    handler.post(new DisconnectedRunnable());

                    VpnUtils.saveUser(context, VpnData.user);
                }
            }
        }
    }



    /**
     * Traffic broadcasts keep arriving while the service runs, so each one repeats the stop rule
     * of timeoutRunnable after passing on the sent and received counters.
     */
    private class TrafficReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (VpnListener listener : vpnListeners) {
                listener.onTrafficUpdated(intent.getLongExtra("sent", 0), intent.getLongExtra("recv", 0));
            }

            if (disconnecting || isTimeout()) {
                OpenVpnService.stopVpnService();
            }
        }
    }

    public long getAdClickTime() {
        return adClickTime;
    }

    public void setAdClickTime(long adClickTime) {
        this.adClickTime = adClickTime;
    }

    private long adClickTime;

    /**
     * description：提交连接信息
     */
    public void submitConnInfo(Runnable runnable) {
        ThreadPoolManager.getInstance().addTask(runnable);
    }

    //mtu
    private boolean downloadSuccess = false;
    private int mtu = -1;

    /**
     * Runs on a pool thread after the first connected status. The download of test.conf from the
     * server host is the MTU probe; "valid_mtu" is only read once it has returned or failed, so a
     * value stored during the download is the one reported.
     */
    private void downloadMtuAndSubmit(final long connStartTime) {
        // Reset before queueing so a success from an earlier probe is not reported again.
        downloadSuccess = false;
        submitConnInfo(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb_mtu = new StringBuilder();
                    sb_mtu.append("http://");
                    // A null server gives a URL with an empty host, so the request fails and
                    // counts as a failed download.
                    sb_mtu.append(currentServer == null ? "" : currentServer.host);
                    sb_mtu.append("/test.conf");
                    HttpTmpUtil.getInstance().get(sb_mtu.toString(), null);
                    downloadSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Read only after the request has returned or failed, so any value stored during
                // the download is the one used.
                mtu = VpnPrefUtil.getInt(context, "valid_mtu", -1);

                // A negative value marks a failed download: valid_mtu 1400 with a failed download
                // is reported as -1400, and a value of 0 or less is passed on unchanged.
                if (mtu > 0 && !downloadSuccess) {
                    submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, -mtu, true));
                } else {
                    submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, mtu, true));
                }

                if (mtu > 0) {
                    Map<String, String> props = new HashMap<>();
                    props.put("country", VpnUtils.getCountryCode(context));
                    props.put("isWifi", String.valueOf(VpnUtils.isWifiConnected(context)));
                    if (downloadSuccess) {
                        StatAgent.onEvent(context, "mtu_download_success", props);
                    } else {
                        int valid_mtu = VpnPrefUtil.getInt(context, "valid_mtu", -1);
                        String all_mtus = VpnPrefUtil.getString(context, "all_mtus");
                        // Moves valid_mtu one entry toward the front of the comma list: with
                        // "1500,1400,1300" and 1400 it stores 1500 and the save time. An MTU that
                        // is first in the list or missing from it leaves the preference unchanged.
                        List<String> mtuList = new ArrayList<>(Arrays.asList(all_mtus.split(",")));
                        int index = mtuList.indexOf(String.valueOf(valid_mtu));
                        if (index - 1 >= 0) {
                            VpnPrefUtil.applyInt(context, "valid_mtu", Integer.valueOf(mtuList.get(index - 1)));
                            VpnPrefUtil.applyLong(context, "save_valid_mtu_millis", System.currentTimeMillis());
                        }
                        StatAgent.onEvent(context, "mtu_download_failed", props);
                        JSONObject jsonObject = FirebaseConfigManager.getOnlineJson("mtu_test");
                        // The status 999 broadcast is sent only when the remote mtu_test config
                        // sets mtu_reconnect.
                        if (jsonObject != null && jsonObject.optBoolean("mtu_reconnect")) {
                            Intent send = new Intent(VpnHelper.getVpnStatusBroadcastAction());
                            send.putExtra("status", 999);
                            context.sendBroadcast(send);
                        }
                    }
                }
            }
        });
    }

    /**
     * description：重新激活用户
     * 满足任一条件时重新激活：
     * 1、 本地用户为空；
     * 2、 测试账号；
     * 3、 账号为空；
     * 4、 用户 id 均为 0；
     */
    public void reActivateUser() {
        // Skips activation only when a user exists, the account is non-empty and not the fixed
        // test account, and at least one of the two ids is non-zero; any other case queues an
        // activation thread.
        String account = VpnUtils.getVpnAccount();
        if (VpnData.user != null && !account.equals("testuser2cc245c4-e790-4e42") && !TextUtils.isEmpty(account) && (VpnData.user.mRealId != 0 || VpnData.user.mVpnId != 0)) {
            return;
        }

        ThreadPoolManager.getInstance().addTask(new ActivateUserThread(context));
    }

    /**
     * description：检测是否安装了列表中的应用
     */
    private boolean isACAppsInstalled(Context context) {
        String[] acPkgNames = new String[]{"free.vpn.unblock.proxy.vpnmaster", "free.vpn.unblock.proxy.vpnpro",
                "co.acnet.hotvpn", "free.vpn.unblock.proxy.vpnmonster", "free.vpn.unblock.proxy.freenetvpn"};
        // Missing packages make getApplicationInfo throw, which is caught, so the loop goes on to
        // the next name and returns true on the first one found.
        for (String acPackageName : acPkgNames) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(acPackageName, 0);
                if (info != null) {
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null means consent is already granted or the prepare call threw.
     */
    public Intent getPrepareIntent() {
        try {
            return VpnService.prepare(context);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getPingServerTime() {
        return VpnSharePref.getInstance().getPingServerTime();
    }

    public long getPartPingServerTime() {
        return VpnSharePref.getInstance().getPartPingServerTime();
    }

    public void sendStat(String event) {
        sendStat(event, null, null);
    }

    public void sendStat(String event, String key, String value) {
        Map<String, String> props = new HashMap<>();
        props.put("vpn_connected", isConnected() ? "yes" : "no");
        props.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        String countryCode = VpnUtils.getCountryCode(context);
        props.put("country", countryCode);
        if (key != null && value != null) {
            props.put(key, value);
        }
        StatAgent.onEvent(context, event, props);
    }

    /**
     * False while no service instance exists.
     */
    public boolean isShuntVpnTraffic() {
        OpenVpnService service = OpenVpnService.getInstance();
        if (service != null) {
            return service.isShuntTraffic();
        }
        return false;
    }

    /**
     * Reads the same service flag as isShuntVpnTraffic.
     */
    public boolean isSkipVPNTraffic() {
        OpenVpnService service = OpenVpnService.getInstance();
        if (service != null) {
            return service.isShuntTraffic();
        }
        return false;
    }

    public void statShuntTraffic(String event) {
        if (isShuntVpnTraffic()) {
            StatAgent.onEvent(context, event, "country", VpnUtils.getCountryCode(context));
        }
    }

    /**
     * An empty key is left out; the value is stored as given.
     */
    public void statShuntTraffic(String event, String key, String value) {
        if (isShuntVpnTraffic()) {
            Map<String, String> props = new HashMap<>();
            props.put("country", VpnUtils.getCountryCode(context));
            if (!TextUtils.isEmpty(key)) {
                props.put(key, value);
            }
            StatAgent.onEvent(context, event, props);
        }
    }

    public void sendSkipVPNStat(String eventKey) {
        if (!isSkipVPNTraffic()) {
            return;
        }
        Map<String, String> props = new HashMap<>();
        props.put("country", VpnUtils.getCountryCode(context));
        StatAgent.onEvent(context,eventKey,props);
    }

    /**
     * description: 激活的观察者
     */
    private VpnActivateReceiver.IActivateListener mActivateListener = new VpnActivateReceiver.IActivateListener() {
        @Override
        public void onActivated(int state) {
            // On CHECK_FINISH, nodes are rebuilt from the fresh server list before a queued connect
            // runs; without valid servers, error 2 is reported instead.
            if (state == CHECK_FINISH) {
                if (isPrepared()) {
                    vpnNodes = VpnUtils.getVpnNodes(VpnData.validServers);
                    if (connectPending) {
                        connectNow(-1);
                    } else {
                        handler.post(new PreparedRunnable());
                    }
                } else {
                    handler.post(new ErrorRunnable(VpnError.NO_SERVER));
                }
                // Any finished check clears an earlier authorization failure, whatever its
                // outcome.
                failToAuthorize = false;
            } else if (state == ActivateThread.STEP_FAIL_TO_AUTHORIZE) {
                failToAuthorize = true;
                handler.post(new ErrorRunnable(VpnError.AUTHORIZE_FAILED));
                //账号验证未通过，使检测时间无效
                VpnSharePref.getInstance().setPingServerTime(0);
            } else if (state == ACTIVATE_FINISH) {
                //若距上次部分检测已超过5分钟，则重新检测服务器
                long partPingTime = VpnSharePref.getInstance().getPartPingServerTime();
                // A recheck is queued only for a user with a legal id, while no check is running,
                // and when the last partial check is unset or at least 300000 ms old: a check 4
                // minutes ago is skipped, one 6 minutes ago triggers a new one.
                if (VpnData.user != null && VpnData.user.mVpnId != VpnUser.ILLEGAL_USER_ID) {
                    if (!CheckServerThread.isRunning()) {
                        if (partPingTime <= 0 || System.currentTimeMillis() - partPingTime >= 5 * 60 * 1000) {
                            ThreadPoolManager.getInstance().addTask(new CheckServerThread(context));
                        }
                    }
                }
            }
        }
    };

}
