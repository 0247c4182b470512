/*
 * Keeps two rotating lists of API gateways, normal and VIP, and builds request URLs. A URL is the
 * current gateway followed by the product helper's path for a Method. init must run first: it
 * stores the context and loads the lists. Until then load returns at once and the URLs hold only a
 * path. Callers advance with moveNextServer or moveNextVip, and indexes wrap by modulo. The lists
 * and indexes are read and changed only inside methods synchronized on the class.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the API URLs. The gateways (base URLs such as "https://host:port", no trailing "/") come
 * from the manifest meta-data "api_servers" and "vip_api_servers" (comma-separated; the VIP list
 * defaults to the normal one). A failing gateway is left for the next in its list.
 */
public class UrlGenerator {

    public enum Method {
        ACTIVATE, REMAIN, SERVERS_LIST_OPT, SERVER_PING, CONNECT_RECORD
    }

    private static final List<String> norServers = new ArrayList<>();
    private static final List<String> vipServers = new ArrayList<>();
    /**
     * The index is reduced modulo the list size on each read, so it stays in range even if the
     * list changed since it was set.
     */
    private static int norIndex;
    private static int vipIndex;
    private static Context context;

    public static synchronized void init(Context context) {
        // Keeping the application context means this static field does not hold on to an Activity.
        UrlGenerator.context = context.getApplicationContext();
        norServers.clear();
        vipServers.clear();
        norIndex = 0;
        vipIndex = 0;
        load();
    }

    /**
     * Reads the gateways from the meta-data unless they are already set.
     */
    static synchronized void load() {
        if (context == null) {
            return;
        }
        if (norServers.isEmpty()) {
            norServers.addAll(split(VpnUtils.getMetaString(context, "api_servers", "")));
        }
        if (vipServers.isEmpty()) {
            List<String> vip = split(VpnUtils.getMetaString(context, "vip_api_servers", ""));
            // An empty VIP list copies the normal entries as they are now. A later setApiServer
            // changes only the normal list, so VIP keeps these.
            vipServers.addAll(vip.isEmpty() ? norServers : vip);
        }
    }

    private static List<String> split(String servers) {
        List<String> list = new ArrayList<>();
        for (String server : servers.split(",")) {
            if (!TextUtils.isEmpty(server.trim())) {
                list.add(server.trim());
            }
        }
        return list;
    }

    /**
     * The given gateway becomes the only normal one.
     */
    public static synchronized void setApiServer(String api) {
        norServers.clear();
        // Only the normal list changes; the VIP list and vipIndex keep their values.
        norServers.add(api);
        norIndex = 0;
    }

    /**
     * The current normal gateway, "" when none is set.
     */
    public static synchronized String getApiServer() {
        // Example: 3 gateways with norIndex 4 pick index 1.
        return norServers.isEmpty() ? "" : norServers.get(norIndex % norServers.size());
    }

    public static String getCurrentServer() {
        return getApiServer();
    }

    public static String getUrl(Method method) {
        return getApiServer() + getPath(method);
    }

    public static synchronized String getVipUrl(Method method) {
        return (vipServers.isEmpty() ? "" : vipServers.get(vipIndex % vipServers.size())) + getPath(method);
    }

    public static synchronized void moveNextServer() {
        // With 3 gateways the index goes 0, 1, 2, 0; an empty list keeps it at 0.
        norIndex = norServers.isEmpty() ? 0 : (norIndex + 1) % norServers.size();
    }

    public static synchronized void moveNextVip() {
        vipIndex = vipServers.isEmpty() ? 0 : (vipIndex + 1) % vipServers.size();
    }

    public static synchronized int getNorServerSize() {
        return norServers.size();
    }

    public static synchronized int getVipServerSize() {
        return vipServers.size();
    }

    /**
     * Returns "" when no app helper is found, so the URL is then the bare gateway.
     */
    private static String getPath(Method method) {
        try {
            AppHelper helper = HelperFactory.getAppHelper();
            switch (method) {
                case ACTIVATE:
                    return helper.getActivateUrl();
                case REMAIN:
                    return helper.getRemainUrl();
                case SERVERS_LIST_OPT:
                    return helper.getRequestServersMethod();
                case SERVER_PING:
                    return helper.getPingServerMethod();
                default:
                    // Handles CONNECT_RECORD and any constant without its own case.
                    return helper.getConnectRecordMethod();
            }
        } catch (AppTypeNotFoundException e) {
            return "";
        }
    }
}
