/*
 * Supplies one app flavor's server-list, account and scoring behavior through the AppHelper
 * interface. getServersFromApi posts a signed JSON request for the server list, caches a valid
 * reply to a local file and reports failures as stats events. buildSummitInfo builds a JSON body
 * describing the user, the chosen server port, the app and the network. parseActivateUser turns an
 * activation reply into a VpnUser. Servers are shuffled rather than ranked, VIP status is judged
 * from VipInfo times, and scores depend on delay alone. The server-list call needs VpnData.user to
 * be set first; without it the call returns null and sends nothing.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotHelper implements AppHelper {
    /**
     * Ceiling for getScore: a positive delay d below it scores MAX_SCORE - d, so lower delays
     * score higher.
     */
    public static final int MAX_SCORE = 3000;

    @Override
    public JSONObject getServersFromApi(Context context, String url, long startTime) {
        // With no user there is no user id to send, so no request is made and the caller gets
        // null.
        if (VpnData.user == null) {
            return null;
        }

        try {
            // The nonce, a random number from 0 up to 10000000, goes into the body and into token
            // generation, so the header token and the body carry the same value.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));

            String ipCountry = VpnUtils.getCountry(context);
            // Any country value that is null or not exactly two characters is replaced by
            // "default", so the country field is always filled.
            if (ipCountry == null || ipCountry.length() != 2) {
                ipCountry = "default";
            }
            JSONObject jo = new JSONObject();
            jo.put("app_type", ProductTypeManager.getAppType());
            jo.put("user_id", VpnData.user == null ? "null" : VpnData.user.mVpnId);
            jo.put("user_name", VpnSharePref.getInstance().getVpnAccount());
            jo.put("user_passwd", VpnSharePref.getInstance().getVpnPwd());
            jo.put("country", ipCountry);
            jo.put("app_package_name", context.getPackageName());
            jo.put("app_ver_code", String.valueOf(VpnUtils.getVersionCode(context)));
            jo.put("app_ver_name", VpnUtils.getVersionName(context));
            jo.put("nonce", nonce);
            String token = VpnUtils.generateHeaderToken(context, nonce);
            // A token of "-" is taken as a failure to sign; the request is dropped and null is
            // returned.
            if ("-".equals(token)) {
                return null;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", token);
            headers.put("Accept-Encoding", "gzip");
            String result = HttpsClient.getInstance().post(url, headers, jo);
            if (DebugLog.isDebug()) {
                String resultFirst = result.substring(0, result.length() / 2);
                String resultLast = result.substring(result.length() / 2, result.length());
                DebugLog.e("RobotHelper", "getServersFromApi(), post: URL" + url + " / JSON=" + jo + " / HEADER=" + headers + "\nRESULT=" + resultFirst + resultLast);
            }

            // A reply that is only whitespace yields null and leaves the cached file as it was.
            if (TextUtils.isEmpty(result.trim())) {
                return null;
            }
            // Parsing comes before writing, so a reply that is not JSON throws into the Throwable
            // handler and never overwrites the cache.
            JSONObject resultObj = new JSONObject(result);
            // The cache file is named "offline.default", the same string
            // getFirebaseServerListConfigKey returns. Storing the version code alongside it ties
            // the cached list to this app build.
            String filename = VpnUtils.getLocalFilename(context, "offline.default");
            FileUtils.writeFile(filename, resultObj.toString(), "UTF-8");
            VpnSharePref.getInstance().setCacheServerVerCode(VpnUtils.getVersionCode(context));
            return resultObj;
        } catch (AuthException e) {
            StatUtil.sendStat(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
            VpnUtils.saveValidServers(context, new ArrayList<VpnServer>());
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", VpnUtils.getCountryCode(context));
            params.put("url", UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT));
            StatAgent.onEvent(context, "vpn_x_server_api_exception", params);
            return null;
        }
    }

    @Override
    public VpnUser parseActivateUser(JSONObject userObj) throws JSONException {
        VpnUser vpnUser = new VpnUser();
        vpnUser.mRealId = userObj.getInt("user_id");
        vpnUser.mVpnId = userObj.getInt("user_id");
        vpnUser.userToken = userObj.getString("token");

        return vpnUser;
    }

    @Override
    public JSONObject buildSummitInfo(Context context, VpnUser user, VpnServer server, int index) {
        JSONObject jo = new JSONObject();
        try {
            Port port = server.getTotalPorts().get(index);
            jo.put("app_type", VpnUtils.getMetaInt(context, "app_type"));
            jo.put("user_id", VpnData.user.mVpnId);
            jo.put("token", VpnData.user.userToken);
            jo.put("user_country", VpnUtils.getCountryCode(context));
            jo.put("host", server.host);
            jo.put("port", port.port);
            jo.put("protocol", port.proto);
            jo.put("app_pkg_name", context.getPackageName());
            jo.put("version", VpnUtils.getVersionName(context));
            jo.put("network_type", VpnUtils.getNetWorkType(context));
            jo.put("network_name", VpnUtils.getNetworkCode(context));
            jo.put("sys_lang", Locale.getDefault().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public List<VpnServer> sortServers(List<VpnServer> servers) {
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        return servers;
    }

    @Override
    public boolean isVip(VipInfo vipInfo) {
        if (vipInfo.getRemainTime() > 0) {
            return true;
        }
        if (vipInfo.isAutoRenewing()) {
            return vipInfo.getExpireTime() + (long) 48 * 60 * 60 * 1000 > System.currentTimeMillis();
        } else {
            return vipInfo.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }
    }

    @Override
    public boolean isSubUser(VipInfo vipInfo) {
        if (vipInfo.isAutoRenewing()) {
            return vipInfo.getExpireTime() + (long) 48 * 60 * 60 * 1000 > System.currentTimeMillis();
        } else {
            return vipInfo.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }
    }

    @Override
    public String getActivateUrl() {
        return "/activate/";
    }

    @Override
    public String getPingServerMethod() {
        return "/reports/ping/";
    }

    @Override
    public String getRequestServersMethod() {
        return "/servers_list/";
    }

    @Override
    public String getConnectRecordMethod() {
        return "/reports/conn/";
    }

    @Override
    public String getRemainUrl() {
        return "/v2/query/data/remains/";
    }

    @Override
    public boolean supportVip() {
        return false;
    }

    @Override
    public boolean isMTUTest() {
        return false;
    }

    @Override
    public String getFirebaseServerListConfigKey() {
        return "offline.default";
    }

    @Override
    public int getScore(int load, int delay) {
        if (delay <= 0) {
            return 0;
        }
        return delay < MAX_SCORE ? MAX_SCORE - delay : 1;
    }

    public static int MAX_LOAD = 100;
}
