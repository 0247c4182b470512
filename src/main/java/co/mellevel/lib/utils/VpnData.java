package co.mellevel.lib.utils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user and the server lists the VPN library shares between its parts.
 */
public class VpnData {
    public static VpnUser user;
    /**
     * Every server of the last fetched list.
     */
    public static List<VpnServer> allServers = new ArrayList<>();
    /**
     * The servers kept by the filter, before the ping.
     */
    public static final List<VpnServer> visibleServers = new ArrayList<>();
    /**
     * The servers found reachable by the last ping.
     */
    public static List<VpnServer> validServers = new ArrayList<>();
    public static VpnServer testServer;
    public static Set<String> allCountries = new LinkedHashSet<>();
    public static List<VpnNode> freeNodes = new ArrayList<>();
    public static List<VpnNode> vipNodes = new ArrayList<>();
    /**
     * The nodes of each flag, best first, keyed by flag in list order.
     */
    public static Map<String, List<VpnNode>> groupedFreeNodes = new LinkedHashMap<>();
    public static Map<String, List<VpnNode>> groupedVipNodes = new LinkedHashMap<>();

    public static boolean isServerValid() {
        return validServers != null && validServers.size() > 0;
    }

    public static boolean isVipUser() {
        return user != null && user.isVip();
    }

    public static long getRemainBytes() {
        return user == null ? 0 : user.getRemainBytes();
    }

    /**
     * Purchases are verified only for products whose helper supports VIP.
     */
    public static boolean isBillingSupported() {
        try {
            return HelperFactory.getAppHelper().supportVip();
        } catch (AppTypeNotFoundException e) {
            return false;
        }
    }
}
