package co.mellevel.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.HttpsClient;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class VpnUtils {
    private static final String VALID_SERVERS_FILE = "server_valid.ser";
    private static final String VISIBLE_SERVERS_FILE = "server_visible.ser";

    /*------------------------------- user -------------------------------*/

    /**
     * Null when no user was saved.
     */
    public static VpnUser loadUser(Context context) {
        String json = VpnPrefUtil.getString(context, "vpn_user");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, VpnUser.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes the user the current one and keeps it for the next start.
     */
    public static void saveUser(Context context, VpnUser user) {
        VpnData.user = user;
        VpnPrefUtil.applyString(context, "vpn_user", user == null ? null : new Gson().toJson(user));
    }

    /**
     * Never null: a fresh install's account is made here.
     */
    public static String getVpnAccount() {
        return VpnSharePref.getInstance().getVpnAccount();
    }

    public static String getVpnPassword() {
        return VpnSharePref.getInstance().getVpnPwd();
    }

    /**
     * Registers this install's account at the activate URL. Null when the request fails or the
     * token cannot be built; a refused token throws AuthorizeException.
     */
    public static VpnUser activateFromApi(Context context, String url) {
        try {
            JSONObject body = new JSONObject();
            body.put("app_type", getMetaInt(context, "app_type"));
            body.put("user_name", getVpnAccount());
            body.put("user_passwd", getVpnPassword());
            body.put("country", getCountryCode(context));
            String reply = postSigned(context, url, body);
            return reply == null ? null : HelperFactory.getAppHelper().parseActivateUser(new JSONObject(reply));
        } catch (AuthException e) {
            throw new AuthorizeException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the user's remaining traffic and VIP term from the status URL into the user. False
     * when the request fails; a refused token throws AuthorizeException.
     */
    public static boolean queryRemains(Context context, VpnUser user, String url) {
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", user.mVpnId);
            body.put("token", user.userToken);
            String reply = postSigned(context, url, body);
            if (reply == null) {
                return false;
            }
            JSONObject status = new JSONObject(reply);
            user.setVipInfo(new Gson().fromJson(reply, VipInfo.class));
            user.updateRemain(status.optLong("remain_bytes"), status.optLong("remain_time"));
            return true;
        } catch (AuthException e) {
            throw new AuthorizeException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the app's fields and a nonce to the body and posts it with the header token made from
     * that nonce. Null, without a request, when no token can be built.
     */
    private static String postSigned(Context context, String url, JSONObject body) throws Exception {
        String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
        body.put("app_package_name", context.getPackageName());
        body.put("app_ver_code", String.valueOf(getVersionCode(context)));
        body.put("app_ver_name", getVersionName(context));
        body.put("nonce", nonce);
        String token = generateHeaderToken(context, nonce);
        if ("-".equals(token)) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", token);
        headers.put("Accept-Encoding", "gzip");
        return HttpsClient.getInstance().post(url, headers, body);
    }

    /**
     * The hex SHA-256 of the app's signature (Base64 SHA-1 of its certificate) and the nonce, so
     * the server can tell the app's requests from others. "-" when the app has no signature.
     */
    public static String generateHeaderToken(Context context, String nonce) {
        String signature = Util.getAppSignature(context);
        if ("-".equals(signature)) {
            return "-";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest((signature + nonce).getBytes("UTF-8"))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "-";
        }
    }

    public static void setupApiServer() {
        UrlGenerator.load();
    }

    /*------------------------------ servers ------------------------------*/

    public static List<VpnServer> loadValidServers(Context context) {
        List<VpnServer> servers = readServers(context, VALID_SERVERS_FILE);
        updateNodes(servers);
        return servers;
    }

    public static Collection<VpnServer> loadVisibleServers(Context context) {
        return readServers(context, VISIBLE_SERVERS_FILE);
    }

    @SuppressWarnings("unchecked")
    private static List<VpnServer> readServers(Context context, String name) {
        Object servers = FileUtils.readSerializable(getLocalFilename(context, name));
        return servers instanceof List ? (List<VpnServer>) servers : new ArrayList<VpnServer>();
    }

    /**
     * Makes the servers, in the helper's order, the valid ones for this app version, keeps them
     * for the next start and rebuilds the node lists.
     */
    public static void saveValidServers(Context context, List<VpnServer> servers) {
        try {
            servers = HelperFactory.getAppHelper().sortServers(new ArrayList<>(servers));
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        FileUtils.write2Serializable(getLocalFilename(context, VALID_SERVERS_FILE), servers);
        VpnPrefUtil.applyInt(context, "version_code_server_valid", getVersionCode(context));
        updateNodes(servers);
        VpnData.validServers = servers;
    }

    /**
     * Free and VIP nodes, each also grouped by flag and area with the best score first.
     */
    private static void updateNodes(List<VpnServer> servers) {
        List<VpnNode> freeNodes = new ArrayList<>();
        List<VpnNode> vipNodes = new ArrayList<>();
        for (VpnNode node : getVpnNodes(servers)) {
            (node.isVip() ? vipNodes : freeNodes).add(node);
        }
        VpnData.freeNodes = freeNodes;
        VpnData.vipNodes = vipNodes;
        VpnData.groupedFreeNodes = group(freeNodes);
        VpnData.groupedVipNodes = group(vipNodes);
    }

    private static Map<String, List<VpnNode>> group(List<VpnNode> nodes) {
        Map<String, List<VpnNode>> groups = new LinkedHashMap<>();
        for (VpnNode node : nodes) {
            String key = node.getFlag() + ":" + node.getArea();
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<VpnNode>());
            }
            List<VpnNode> group = groups.get(key);
            int index = 0;
            while (index < group.size() && group.get(index).getScore() >= node.getScore()) {
                index++;
            }
            group.add(index, node);
        }
        return groups;
    }

    /**
     * A new list: with includeRecommend the best node of each group, else every node.
     */
    public static List<VpnNode> convertGroupToList(Map<String, List<VpnNode>> groups, boolean vip, boolean includeRecommend) {
        List<VpnNode> list = new ArrayList<>();
        for (List<VpnNode> group : groups.values()) {
            if (includeRecommend) {
                list.add(group.get(0));
            } else {
                list.addAll(group);
            }
        }
        return list;
    }

    public static List<VpnNode> getVpnNodes(List<VpnServer> servers) {
        List<VpnNode> nodes = new ArrayList<>();
        for (VpnServer server : servers) {
            nodes.add(getVpnNode(server));
        }
        return nodes;
    }

    /**
     * The delay is the server's fastest port's, -1 when it has none.
     */
    public static VpnNode getVpnNode(VpnServer server) {
        if (server == null) {
            return null;
        }
        long delay = server.getTotalPorts().isEmpty() ? -1 : server.getTotalPorts().get(0).delay;
        int score = 0;
        try {
            score = HelperFactory.getAppHelper().getScore(server.load, (int) delay);
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        String country = new Locale("", server.flag).getDisplayCountry();
        return new VpnNode(server.host, server.flag, country, server.area, server.isVipServer, delay, score);
    }

    /**
     * The first node from index from on with the flag and area asked for (null or empty matches
     * any) that the VIP rule allows.
     */
    public static VpnNode findNextRecommendedNode(boolean includeVip, String flag, String area, List<VpnNode> nodes, int from, boolean recommendedSort) {
        for (int i = from; i < nodes.size(); i++) {
            VpnNode node = nodes.get(i);
            if ((includeVip || !node.isVip())
                    && (TextUtils.isEmpty(flag) || flag.equalsIgnoreCase(node.getFlag()))
                    && (TextUtils.isEmpty(area) || area.equalsIgnoreCase(node.getArea()))) {
                return node;
            }
        }
        return null;
    }

    public static void saveVpnCountries(Context context, List<VpnServer> servers) {
        Set<String> countries = new LinkedHashSet<>();
        for (VpnServer server : servers) {
            countries.add(server.flag);
        }
        VpnData.allCountries = countries;
    }

    /*--------------------------- device and app ---------------------------*/

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getConnectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getConnectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static ConnectivityManager getConnectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * "Wifi", the mobile network's name, or "No_Network".
     */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getConnectivity(context).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "No_Network";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "Wifi" : info.getSubtypeName();
    }

    /**
     * The operator's MCC and MNC, "" when unknown.
     */
    public static String getNetworkCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm == null ? null : tm.getNetworkOperator();
        return code == null ? "" : code;
    }

    /**
     * The network's country in upper case, "" when the device has none.
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getSimCountryIso();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /**
     * The network's country, else the locale's, in upper case.
     */
    public static String getCountryCode(Context context) {
        String country = getCountry(context);
        return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry().toUpperCase(Locale.US) : country;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getMetaInt(Context context, String key) {
        Object value = getMetaValue(context, key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public static String getMetaString(Context context, String key, String def) {
        Object value = getMetaValue(context, key);
        return value == null ? def : String.valueOf(value);
    }

    private static Object getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static long getCurrentUTCTimeMills() {
        return System.currentTimeMillis();
    }

    public static boolean isToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    public static long getLongPrefs(Context context, String key) {
        return VpnPrefUtil.getLong(context, key, 0);
    }

    public static void setPrefs(Context context, String key, long value) {
        VpnPrefUtil.applyLong(context, key, value);
    }

    /*-------------------------------- files --------------------------------*/

    public static String getLocalFilename(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    /**
     * Null when the asset is missing.
     */
    public static String getContentFromAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return FileUtils.readStream(in, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
