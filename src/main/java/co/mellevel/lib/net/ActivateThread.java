/*
 * Runs the VPN client's start-up sequence on a background thread: it activates the user with the
 * API, loads a server list from the first source that yields one (API, remote config, cached file,
 * bundled asset), trims that list to what the user may see, and pings the result to keep the
 * servers that come back with ports. The stages fill the shared VpnData lists allServers, then
 * visibleServers, then validServers, and each stage is skipped when the thread starts past it and
 * its output already exists. Progress goes out as broadcasts through setStep and as analytics
 * events through sendStat, whose event names are indexed by the step constants. A static instance
 * reference, guarded by the class lock, lets other code ask whether a run is under way.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateThread extends Thread {
    private static boolean DEBUG = false;
    /**
     * Step codes 0 through 18 double as indexes into stats, so their order must match that array;
     * STEP_FINISH (19) and STEP_FAIL_TO_AUTHORIZE (20) have no entry there, and the int forms of
     * sendStat drop them without sending anything.
     */
    public static final int STEP_INIT = 0;

    /*------------------- activate --------------------*/
    public static final int STEP_ACTIVATE = 1;
    public static final int STEP_ACTIVATE_ERROR = 2;
    public static final int STEP_ACTIVATE_SUCCESS = 3;
    /*------------------ load config ------------------*/
    public static final int STEP_GET_SERVER = 4;
    public static final int STEP_GET_SERVER_FROM_API = 5;
    public static final int STEP_GET_SERVER_FROM_FIREBASE = 6;
    public static final int STEP_GET_SERVER_FROM_CACHE = 7;
    public static final int STEP_GET_SERVER_FROM_APK = 8;
    public static final int STEP_GET_SERVER_FAILED = 9;
    public static final int STEP_GET_SERVER_SUCCESS = 10;
    /*------------------ filter server --------------*/
    public static final int STEP_FILTER_SERVER = 11;
    public static final int STEP_FILTER_SERVER_BLOCKED = 12;
    public static final int STEP_FILTER_SERVER_FAILED = 13;
    public static final int STEP_FILTER_SERVER_SUCCESS = 14;
    /*------------------ ping server ----------------*/
    public static final int STEP_PING_SERVER = 15;
    public static final int STEP_PING_SERVER_CANCEL = 16;
    public static final int STEP_PING_SERVER_ERROR = 17;
    public static final int STEP_PING_SERVER_SUCCESS = 18;
    public static final int STEP_FINISH = 19;

    /*------------------- error --------------------*/
    public static final int STEP_FAIL_TO_AUTHORIZE = 20;

    /**
     * Event names in step order, so stats[STEP_ACTIVATE_SUCCESS] (index 3) is the activate-success
     * event; adding a step constant below 19 needs a matching entry here.
     */
    private static final String[] stats = {
            "stat_3_3_0_user_init",
            "stat_3_3_0_user_activate",
            "stat_3_3_0_user_activate_error",
            "stat_3_3_0_user_activate_success",
            "stat_3_3_0_user_get_server",
            "stat_3_3_0_user_get_server_from_api",
            "stat_3_3_0_user_get_server_from_firebase",
            "stat_3_3_0_user_get_server_from_cache",
            "stat_3_3_0_user_get_server_from_apk",
            "stat_3_3_0_user_get_server_failed",
            "stat_3_3_0_user_get_server_success",
            "stat_3_3_0_user_filter_server",
            "stat_3_3_0_user_filter_server_blocked",
            "stat_3_3_0_user_filter_server_failed",
            "stat_3_3_0_user_filter_server_success",
            "stat_3_3_0_user_ping_server",
            "stat_3_3_0_user_ping_server_cancel",
            "stat_3_3_0_user_ping_server_error",
            "stat_3_3_0_user_ping_server_success"
    };

    /**
     * Hosts marked is_bad during parsing; the set is static, so it grows across every thread and
     * parse, and nothing here removes entries.
     */
    private static final Set<String> _badServers = new HashSet<String>();
    protected Context context;
    /**
     * Config block from the last parsed list, used for the ports of any server without its own
     * config; when a list has none, it falls back to the remote common config.
     */
    private JSONObject configJson;
    /**
     * Holds the step the thread was constructed with until setStep overwrites it, so run compares
     * against the starting point to decide which stages to run.
     */
    private int step;
    /**
     * Base time for the durations reported by sendStat; it is also passed to the API server
     * request.
     */
    private long startTime;
    /**
     * Selects the VIP activate and remain URLs, and which gateway list moves forward when
     * activation fails.
     */
    private boolean testVipServer;

    private static boolean WRITE_OFFLINE_SERVERS = false;
    private static boolean TEST_OFFLINE_SERVERS = false;
    /**
     * Set in the constructor rather than when the thread starts, so isRunning reports true from
     * construction until run clears it; a second construction replaces the first reference.
     */
    private static ActivateThread _instance;
    public static boolean isRunning() {
        synchronized (ActivateThread.class) {
            return _instance != null;
        }
    }

    /**
     * Both branches test the same thing: a ping produced valid servers today, because
     * server_ping_time is written only then, and a user is loaded.
     */
    public static boolean isActivated(Context context) {
        if (VpnAgent.getInstance().isQuestRemain()) {
            return VpnUtils.isToday(VpnUtils.getLongPrefs(context, "server_ping_time"))
                    && VpnData.user != null;
        } else {
            return VpnUtils.isToday(VpnUtils.getLongPrefs(context, "server_ping_time"))
                    && VpnData.user != null;
        }
    }
    /**
     * True only when no run is in progress and today's activation has not completed, so callers
     * can use it to avoid starting a second thread.
     */
    public static boolean needActivate(Context context) {
        return !isRunning() && !isActivated(context);
    }

    /**
     * Batch size for each TestPing; for example, 170 visible servers are tested as sublists 0-80,
     * 80-160 and 160-170.
     */
    public static int MAX_TEST_SERVER_COUNT = 80;
    public static int MIN_COUNT_SERVER_TO_TEST = 10;
    public static int MAX_COUNT_SERVER_TO_TEST = 20;
    /**
     * Cap on non-VIP servers kept per flag:area group in filterServers; the fourth and later
     * servers of a group are dropped in list order.
     */
    public static int MAX_COUNT_PER_COUNTRY = 3;

    /**
     * True only while a Flurry session opened by sendStat itself is open, so sendStat never ends a
     * session it did not start.
     */
    private boolean startNewSession = false;

    /**
     * Starts at STEP_INIT so every stage runs, then stores the VIP flag after delegation.
     */
    public ActivateThread(Context context, boolean testVipServer) {
        this(context, STEP_INIT);
        this.testVipServer = testVipServer;
    }

    public ActivateThread(Context context) {
        this(context, STEP_INIT);
    }

    /**
     * A step past STEP_INIT lets a caller resume; for example, STEP_FILTER_SERVER (11) skips
     * activation and server loading unless the user is null or allServers is empty.
     */
    public ActivateThread(Context context, int step) {
        this.context = context;
        this.step = step;
        this.startTime = System.currentTimeMillis();
        synchronized (ActivateThread.class) {
            _instance = this;
        }
    }

    @Override
    public void run() {
        // Stays true except on an authorization failure, so STEP_FINISH is broadcast after no
        // network or any other exception, while an authorization failure leaves
        // STEP_FAIL_TO_AUTHORIZE as the last broadcast.
        boolean finish = true;
        try {
            VpnUtils.setupApiServer();

            if (VpnUtils.isNetworkConnected(context)) {
                // Each stage runs when the thread started at or before it, or when its output is
                // missing; for example, with step 11 and a null user, activation still runs before
                // the later stages.
                if (step <= STEP_ACTIVATE || VpnData.user == null) {
                    activateUser();
                }

                if (step <= STEP_GET_SERVER || VpnData.allServers.size() == 0) {
                    getServers();
                }

                if (step <= STEP_FILTER_SERVER
                        || VpnData.visibleServers.size() == 0) {
                    filterServers();
                }

                if (step <= STEP_PING_SERVER
                        || VpnData.validServers.size() == 0) {
                    pingServers();
                }
            } else {
                Map<String, String> stat = new HashMap<>();
                stat.put("error", "no_network");
            }
        } catch (Exception e) {
            // Any other exception stops the remaining stages with nothing reported, and the thread
            // still ends with STEP_FINISH.
            if (e instanceof AuthorizeException) {
                finish = false;
                setStep(STEP_FAIL_TO_AUTHORIZE);
                sendStat("stat_3_3_0_api_fail_to_authorize", null, true);
            }
        }

        // Cleared before the final broadcast, so a receiver handling STEP_FINISH already sees
        // isRunning false.
        synchronized (ActivateThread.class) {
            _instance = null;
        }

        if (finish) {
            setStep(STEP_FINISH);
        }
    }

    /**
     * Stores the step and broadcasts it in the "step" extra on the action from VpnHelper, so
     * listeners can follow progress.
     */
    protected void setStep(int step) {
        this.step = step;
        Intent intent = new Intent(VpnHelper.getActivateStatusAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * Returns whether any user is loaded afterwards, which can be true from an earlier run even
     * when this activation fails; the stats use end false, so no session is closed here.
     */
    protected boolean activateUser() {
        setStep(STEP_ACTIVATE);

        int step = STEP_ACTIVATE_ERROR;
        if (activateFromApi()) {
            step = STEP_ACTIVATE_SUCCESS;
        }

        sendStat(STEP_ACTIVATE, false);
        sendStat(step, false);
        setStep(step);
        return VpnData.user != null;
    }
    /**
     * Tries the sources in order and stops at the first non-null list; the API is tried only when
     * a user is loaded. A source that returns an empty list still stops the chain, and the check
     * at the end then reports STEP_GET_SERVER_FAILED.
     */
    private void getServers() {
        setStep(STEP_GET_SERVER);

        List<VpnServer> servers = null;
        if (VpnData.user != null) {
            try {
                AppHelper appHelper = HelperFactory.getAppHelper();
                JSONObject serverJson = appHelper.getServersFromApi(context,
                        UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT), startTime);
                servers = parseServers(serverJson);
                // Copies the fresh load values onto the already validated servers before the new
                // list replaces allServers.
                servers = updateServerLoad(servers);
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
            if (servers != null) {
                setStep(STEP_GET_SERVER_FROM_API);
                sendStat(STEP_GET_SERVER, false);
                sendStat(STEP_GET_SERVER_FROM_API, "count", servers.size(), false);
            }
        }
        if (servers == null) {
            servers = getServersFromFirebase();
            if (servers != null) {
                setStep(STEP_GET_SERVER_FROM_FIREBASE);
                sendStat(STEP_GET_SERVER, false);
                sendStat(STEP_GET_SERVER_FROM_FIREBASE, "count", servers.size(), false);
            }
        }
        if (servers == null) {
            servers = getServersFromCache();
            if (servers != null) {
                setStep(STEP_GET_SERVER_FROM_CACHE);
                sendStat(STEP_GET_SERVER, false);
                sendStat(STEP_GET_SERVER_FROM_CACHE, "count", servers.size(), false);
            }
        }
        // When TEST_OFFLINE_SERVERS is set, the bundled list replaces whatever an earlier source
        // returned.
        if (servers == null || TEST_OFFLINE_SERVERS) {
            servers = getServersFromApk();
            if (servers != null) {
                setStep(STEP_GET_SERVER_FROM_APK);
                sendStat(STEP_GET_SERVER, false);
                sendStat(STEP_GET_SERVER_FROM_APK, "count", servers.size(), false);
            }
        }

        // Only a non-empty list replaces allServers and the saved countries; on failure the
        // previous allServers stays in place.
        if (servers != null && servers.size() != 0) {
            VpnUtils.saveVpnCountries(context, servers);
            VpnData.allServers = servers;
            setStep(STEP_GET_SERVER_SUCCESS);
            sendStat(STEP_GET_SERVER_SUCCESS, "count", servers.size(), true);
        } else {
            setStep(STEP_GET_SERVER_FAILED);
            sendStat(STEP_GET_SERVER_FAILED, "count", 0, true);
        }
    }

    /**
     * On success the user is saved, but when quests remain it is saved only after the remain query
     * succeeds. On a null user the gateway and country are reported, and the URL generator moves
     * to the next gateway so a later attempt uses another one.
     */
    private boolean activateFromApi() {
        String url = testVipServer ? UrlGenerator.getVipUrl(UrlGenerator.Method.ACTIVATE) :
                UrlGenerator.getUrl(UrlGenerator.Method.ACTIVATE);
        VpnUser user = VpnUtils.activateFromApi(context, url);
        if (user != null) {
            if (!VpnAgent.getInstance().isQuestRemain()) {
                VpnUtils.saveUser(context, user);
                return true;
            } else {
                String remainUrl = testVipServer ? UrlGenerator.getVipUrl(UrlGenerator.Method.REMAIN) :
                        UrlGenerator.getUrl(UrlGenerator.Method.REMAIN);
                if (VpnUtils.queryRemains(context, user, remainUrl)) {
                    VpnUtils.saveUser(context, user);
                    return true;
                }
            }
        } else {
            Map<String, String> stat = new HashMap<>();
            stat.put("gateway", UrlGenerator.getCurrentServer());
            stat.put("country", VpnUtils.getCountryCode(context));
            sendStat("activate_gateway_error", stat, false);
            if (testVipServer) {
                UrlGenerator.moveNextVip();
            } else {
                UrlGenerator.moveNextServer();
            }
        }

        return false;
    }

    /**
     * Picks the block for the user's country, upper-cased with the US locale (for example "us"
     * becomes "US"), and falls back to "DEFAULT". If neither block exists, parseServerList fails
     * on the null object, the Throwable catch logs it, and null is returned.
     */
    private List<VpnServer> parseServers(JSONObject serverJson) {
        if (serverJson == null) {
            return null;
        }

        String country = VpnUtils.getCountry(context);
        JSONObject jsonObject = serverJson.optJSONObject(TextUtils.isEmpty(country)
                ? "DEFAULT" : country.toUpperCase(Locale.US));
        if (jsonObject == null) {
            jsonObject = serverJson.optJSONObject("DEFAULT");
        }

        try {
            return parseServerList(jsonObject);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Matches servers by host and copies the new load onto the matching entry in
     * VpnData.validServers; the new list itself is returned unchanged.
     */
    private List<VpnServer> updateServerLoad(List<VpnServer> servers) {
        if (VpnData.validServers == null || servers == null) {
            return servers;
        }
        for (VpnServer cServer : VpnData.validServers) {
            for (VpnServer nServer : servers) {
                if (cServer.host.equals(nServer.host)) {
                    cServer.load = nServer.load;
                }
            }
        }
        return servers;
    }


    /**
     * Reads the server list from the remote config key "offline.default" and parses it the same
     * way as the API response.
     */
    private List<VpnServer> getServersFromFirebase() {
        JSONObject data = FirebaseConfigManager.getOnlineJson("offline.default", false);
        return parseServers(data);
    }

    /**
     * The cached file is used only when the app's version code is not above the version stored for
     * the cache; for example, app 120 with a cache from 118 returns null.
     */
    private List<VpnServer> getServersFromCache() {
        int offlineVer = VpnSharePref.getInstance().getCacheServerVerCode();
        if (VpnUtils.getVersionCode(context) > offlineVer) {
            return null;
        }

        String filename = getLocalFilename("offline.default");
        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }

        try {
            String content = FileUtils.readFile(filename, "UTF-8");
            return parseServers(new JSONObject(content));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Last source: the list bundled as an asset, read and parsed like the other sources.
     */
    private List<VpnServer> getServersFromApk() {
        String content = VpnUtils.getContentFromAsset(context, "offline.default");
        if (content == null) {
            return null;
        }

        try {
            return parseServers(new JSONObject(content));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Splits VIP servers from regular ones and caps each regular flag:area group. VIP servers come
     * before regular ones whether the user is VIP or the app supports VIP, and the order of the
     * groups follows HashMap iteration. The result is also serialized to server_visible.ser.
     */
    private List<VpnServer> filterServers() {
        List<VpnServer> servers = VpnData.allServers;
        List<VpnServer> vipServers = new ArrayList<>();
        Map<String, List<VpnServer>> groupedServers = new HashMap<String, List<VpnServer>>();
        List<VpnServer> visibleServers = new ArrayList<VpnServer>();
        // Cleared first so that a repeated run does not append duplicates to the shared list.
        VpnData.visibleServers.clear();

        for (VpnServer server : servers) {
            if (server.isVipServer) {
                vipServers.add(server);
            } else {
                String key = server.flag + ":" + server.area;
                if (!groupedServers.containsKey(key)) {
                    groupedServers.put(key, new ArrayList<VpnServer>());
                }

                List<VpnServer> list = groupedServers.get(key);
                if (list.size() < MAX_COUNT_PER_COUNTRY) {
                    list.add(server);
                }
            }
        }
        boolean supportVip = false;
        if (VpnData.isVipUser()) {
            visibleServers.addAll(vipServers);
        } else {
            try {
                supportVip = HelperFactory.getAppHelper().supportVip();
                if (supportVip) {
                    VpnData.visibleServers.addAll(vipServers);
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        }

        for (List<VpnServer> list : groupedServers.values()) {
            visibleServers.addAll(list);
        }
        VpnData.visibleServers.addAll(visibleServers);

        String fileName = getLocalFilename("server_visible.ser");
        FileUtils.write2Serializable(fileName, VpnData.visibleServers);
        setStep(STEP_FILTER_SERVER_SUCCESS);
        return VpnData.visibleServers;
    }

    /**
     * Skipped with no broadcast when the VPN status is not 0. A null result means there was
     * nothing to ping and is reported as a cancel; an empty result is reported as an error.
     */
    protected void pingServers() {
        if (OpenVpnService.getVpnStatus() != 0) {
            if (DEBUG) Log.w("VPN", "Stop ping servers, vpn status:" + OpenVpnService.getVpnStatus());
            return;
        }

        setStep(STEP_PING_SERVER);

        int before = VpnData.visibleServers.size();
        List<VpnServer> validServers = pingServers(VpnData.visibleServers);
        if (validServers == null) {
            setStep(STEP_PING_SERVER_CANCEL);
            sendStat(STEP_PING_SERVER, "count", before, false);
            sendStat(STEP_PING_SERVER_CANCEL, true);
        } else {
            int step = STEP_PING_SERVER_ERROR;
            if (validServers.size() > 0) {
                step = STEP_PING_SERVER_SUCCESS;
            }
            setStep(step);
            sendStat(STEP_PING_SERVER, "count", before, false);
            sendStat(step, "count", validServers.size(), true);
        }
    }

    /**
     * Tests the servers in batches of MAX_TEST_SERVER_COUNT, then counts a server as valid when
     * getTotalPorts returns a non-empty list, and builds the valid and invalid host arrays for the
     * report.
     */
    private List<VpnServer> pingServers(List<VpnServer> servers) {
        if (servers == null || servers.size() == 0) {
            return null;
        }
        int step = 0;
        int valid, total;
        while (step < servers.size()) {
            total = step + MAX_TEST_SERVER_COUNT;
            valid = total > servers.size() ? servers.size() : total;
            TestPing tcpPing = new TestPing();
            tcpPing.setServer(servers.subList(step, valid));
            tcpPing.startTest();

            if (tcpPing.getFailedChannels() > 0) {
                // Integer division rounds the total channel count down to hundreds; for example,
                // 250 gives "200+" and anything under 100 gives "0+".
                int channelErr = tcpPing.getTotalChannels() / 100 * 100;
                Map<String, String> map = new HashMap<>();
                map.put("channel_err", channelErr + "+");
                sendStat("vpn_3_ping_server_list_fail", map, false);
            }

            step = valid;
        }
        List<VpnServer> goodServers = new ArrayList<>();
        JSONArray invalidServers = new JSONArray();
        JSONArray validServers = new JSONArray();
        int vipServerCount = 0;
        for (VpnServer s : servers) {
            if (s.getTotalPorts() != null && s.getTotalPorts().size() > 0) {
                goodServers.add(s);
                validServers.put(s.host);
                if (s.isVipServer) {
                    vipServerCount++;
                }
            } else {
                invalidServers.put(s.host);
            }
        }

        // The country, network and host lists are posted from the thread pool, so this thread does
        // not wait for the upload.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("country", VpnUtils.getCountryCode(context));
            jsonObject.put("network", VpnUtils.getNetworkCode(context));
            jsonObject.put("valid", validServers);
            jsonObject.put("invalid", invalidServers);
            sendPingResult(jsonObject);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (VpnData.isVipUser()) {
            Map<String, String> stat = new HashMap<>();
            stat.put("ping", "vip_server:" + vipServerCount);
            sendStat("vip_user_ping_server", stat, false);
        }

        // The invalid host list is written at most once per calendar day, gated by
        // server_failed_time.
        long failedTime = VpnUtils.getLongPrefs(context, "server_failed_time");
        if (!VpnUtils.isToday(failedTime)) {
            VpnUtils.setPrefs(context, "server_failed_time",
                    System.currentTimeMillis());
            String failedPath = getLocalFilename("server_failed.json");
            try {
                FileUtils.writeFile(failedPath, invalidServers.toString(), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The valid list is saved even when empty, but the ping time that isActivated reads is
        // updated only when at least one server passed.
        VpnUtils.saveValidServers(context, goodServers);
        if (goodServers.size() > 0) {
            VpnUtils.setPrefs(context, "server_ping_time", System.currentTimeMillis());
        }
        return goodServers;
    }

    /**
     * Zeroes the load on every server object in both the "servers" and "vip_servers" arrays and
     * returns the same object.
     */
    private JSONObject removeLoad(JSONObject jsonObject) {
        removeLoad(jsonObject.optJSONArray("servers"));
        removeLoad(jsonObject.optJSONArray("vip_servers"));
        return jsonObject;
    }

    private void removeLoad(JSONArray list) {
        if (list == null || list.length() == 0) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject serverJson = list.optJSONObject(i);
            if (serverJson != null) {
                try {
                    serverJson.put("load", 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A list's own "config" takes precedence; otherwise the config kept from an earlier parse is
     * reused, and only if none exists is the remote common config loaded. The "servers" array is
     * required and throws if absent, and VIP servers are appended after the regular ones.
     */
    private List<VpnServer> parseServerList(JSONObject data) throws JSONException {
        List<VpnServer> servers;
        if (data.has("config")) {
            configJson = data.getJSONObject("config");
        }
        if (configJson == null) {
            configJson = loadDefaultConfig();
        }
        JSONArray serverArray = data.getJSONArray("servers");
        servers = parseServerList(serverArray, false);
        if (data.has("vip_servers")) {
            JSONArray vipServerArray = data.getJSONArray("vip_servers");
            servers.addAll(parseServerList(vipServerArray, true));
        }
        return servers;
    }

    /**
     * A server's own config overrides the shared configJson for its ports.
     */
    private ArrayList<VpnServer> parseServerList(JSONArray servers, boolean isVipServer) throws JSONException {
        ArrayList<VpnServer> list = new ArrayList<>();
        if (servers.length() == 0) {
            return list;
        }
        JSONObject tempConfig;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            // Country and host are read with getString, so a server entry missing either one
            // throws and drops the whole list.
            VpnServer server = new VpnServer(s.getString("country"));
            server.host = s.getString("host");
            server.load = s.optInt("load");
            server.isVipServer = isVipServer;
            boolean isBad = s.optBoolean("is_bad", false);
            if (isBad) {
                _badServers.add(server.host);
            }
            if (s.has("config")) {
                tempConfig = s.getJSONObject("config");
                addServerPorts(server, tempConfig);
            } else {
                addServerPorts(server, configJson);
            }
            list.add(server);
        }

        return list;
    }

    /**
     * Builds plain ports first, then prior ports, each TCP before UDP, and hands the list to the
     * server. optInt turns a non-numeric port entry into 0.
     */
    private void addServerPorts(VpnServer server, JSONObject serverConfig) {
        List<Port> ports = new ArrayList<>();
        if (serverConfig.has("ports")) {
            JSONObject portConfig = serverConfig.optJSONObject("ports");
            JSONArray portArray = portConfig.optJSONArray("tcp");
            if (portArray != null) {
                for (int i = 0; i < portArray.length(); i++) {
                    ports.add(new DefaultPort(server.host, "tcp", portArray.optInt(i)));
                }
            }
            portArray = portConfig.optJSONArray("udp");
            if (portArray != null) {
                for (int i = 0; i < portArray.length(); i++) {
                    ports.add(new DefaultPort(server.host, "udp", portArray.optInt(i)));
                }
            }
        }

        if (serverConfig.has("prior_ports")) {
            JSONObject portConfig = serverConfig.optJSONObject("prior_ports");
            // The cipher and MTU apply to every prior port in this config; when absent they become
            // "" and 0.
            String cipher = portConfig.optString("obscure-key");
            int mtu = portConfig.optInt("control-channel-mtu");
            JSONArray portArray = portConfig.optJSONArray("tcp");
            if (portArray != null) {
                for (int i = 0; i < portArray.length(); i++) {
                    ports.add(new PriorPort(cipher, mtu, server.host, "tcp", portArray.optInt(i)));
                }
            }
            portArray = portConfig.optJSONArray("udp");
            if (portArray != null) {
                for (int i = 0; i < portArray.length(); i++) {
                    ports.add(new PriorPort(cipher, mtu, server.host, "udp", portArray.optInt(i)));
                }
            }
        }
        server.addPorts(ports);
    }


    /**
     * Loads the shared port config from the remote config key "common_config.json".
     */
    private JSONObject loadDefaultConfig() {
        return FirebaseConfigManager.getOnlineJson("common_config.json");
    }


    /**
     * Resolves a name to the app's local file path through VpnUtils, for the cache, the visible
     * list and the failed list.
     */
    private String getLocalFilename(String filename) {
        return VpnUtils.getLocalFilename(context, filename);
    }

    /**
     * Failures are printed only in debug builds, and the result is not checked, so the report is
     * sent on a best-effort basis.
     */
    private void sendPingResult(final JSONObject jsonObject) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpsClient.getInstance().post(UrlGenerator.getUrl(UrlGenerator.Method.SERVER_PING), jsonObject);
                } catch (URISyntaxException e) {
                    if (DebugLog.isDebug()) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    if (DebugLog.isDebug()) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    if (DebugLog.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Out-of-range steps are ignored. The duration is whole seconds since construction, and events
     * outside 0 to 120 seconds are dropped; for example, a ping that ends 150 seconds after start
     * sends nothing. The extra key is added only when both key and value are non-null.
     */
    private void sendStat(int step, String key, String value, boolean end) {
        if (step < 0 || step >= stats.length) {
            return;
        }

        int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (duration < 0 || duration > 120) {
            return;
        }
        Map<String, String> stat = new HashMap<>();
        stat.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        stat.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        stat.put("country", VpnUtils.getCountryCode(context));
        stat.put("_value", String.valueOf(duration));

        if (key != null && value != null) {
            stat.put(key, value);
        }

        sendStat(stats[step], stat, end);
        if (DEBUG) {
            Log.w("VPN", "Activate step:" + stats[step] + ", key:" + key
                    + ", value:" + value);
        }
    }
    /**
     * Converts the int value to a string, for example a server count, and passes it on.
     */
    private void sendStat(int step, String key, int value, boolean end) {
        sendStat(step, key, String.valueOf(value), end);
    }
    /**
     * Sends the step event with only the common fields.
     */
    private void sendStat(int step, boolean end) {
        sendStat(step, null, null, end);
    }



    /**
     * When no Flurry session is active, one is started and the flag is set. It is ended
     * later, only on a call with end true. A null or empty map sends the event without parameters.
     */
    private void sendStat(String event, Map<String, String> stat, boolean end) {
        if (!FlurryAgent.isSessionActive()) {
            FlurryAgent.onStartSession(context);
            startNewSession = true;
        }
        if (stat != null && stat.size() > 0) {
            StatAgent.onEvent(context, event, stat);
        } else {
            StatAgent.onEvent(context, event);
        }
        if (startNewSession && end) {
            startNewSession = false;
            FlurryAgent.onEndSession(context);
        }
    }
}
