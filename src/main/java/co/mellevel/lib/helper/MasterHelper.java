/*
 * Default AppHelper for the types HelperFactory maps here, and the parent that MasterProHelper
 * overrides. It supplies fixed API paths, VIP checks based on VipInfo times, a speed-and-load
 * score and a random server order. getServersFromApi calls doGetServers in a retry loop, rotating
 * through the VIP or normal server lists that UrlGenerator holds. doGetServers signs each request
 * with a header token, caches a successful list to a local file and records the version code that
 * fetched it.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterHelper implements AppHelper {
    /**
     * Load at which the load factor in getScore reaches zero; higher loads count the same. The
     * field is public and not final, so other code can change it for all callers.
     */
    public static int MAX_LOAD = 500;
    public static final int MAX_SCORE = 3000;

    /**
     * Any remaining time counts as VIP. Otherwise the expiry is compared with the request time,
     * with two days of grace for auto-renewing plans. An expiry on day 10 and a request on day 11
     * still count as VIP when renewing, but not otherwise.
     */
    @Override
    public boolean isVip(VipInfo vipInfo) {
        long remains = vipInfo.getRemainTime();
        if (remains > 0) return true;

        if (vipInfo.isAutoRenewing()) {
            return vipInfo.getExpireTime() + 2 * DateUtils.DAY_IN_MILLIS > vipInfo.getRequestTime();
        } else {
            return vipInfo.getExpireTime() > vipInfo.getRequestTime();
        }
    }

    @Override
    public boolean isSubUser(VipInfo vipInfo) {
        // Applies the same expiry rule as isVip but ignores remaining time, so it reflects only
        // the subscription state.
        return vipInfo.isAutoRenewing() ? vipInfo.getExpireTime() + 2 * DateUtils.DAY_IN_MILLIS > vipInfo.getRequestTime()
                : vipInfo.getExpireTime() > vipInfo.getRequestTime();
    }

    @Override
    public String getActivateUrl() {
        return "/activate/";
    }

    @Override
    public String getRemainUrl() {
        return "/v3/query/data/remains/";
    }

    @Override
    public String getPingServerMethod() {
        return "/service/ping/";
    }

    @Override
    public String getConnectRecordMethod() {
        return "/service/conn_record/";
    }

    @Override
    public String getRequestServersMethod() {
        return "/query/servers_list_opt/";
    }

    @Override
    public String getFirebaseServerListConfigKey() {
        return "offline.default";
    }

    @Override
    public JSONObject getServersFromApi(Context context, String server, long requestId) {
        // Tries the given server first. Each null result counts as a failure and switches to the
        // next entry of the list that matches the user's current VIP status. With three normal
        // servers, the third failure stops the loop and null is returned. An empty JSONObject from
        // an auth failure is not null, so it ends the loop at once.
        JSONObject json = null;
        int failCount = 0;

        do {
            json = doGetServers(context, server, requestId);
            if (json == null) {
                failCount++;
                if (VpnData.isVipUser()) {
                    if (failCount >= UrlGenerator.getVipServerSize()) {
                        break;
                    }
                    UrlGenerator.moveNextVip();
                    server = UrlGenerator.getVipUrl(UrlGenerator.Method.SERVERS_LIST_OPT);
                } else {
                    if (failCount >= UrlGenerator.getNorServerSize()) {
                        break;
                    }
                    UrlGenerator.moveNextServer();
                    server = UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT);
                }
            }
        } while (json == null);

        return json;
    }

    /**
     * Fetches the server list from one URL. The query carries the package name, version code and
     * name, a random nonce below 10,000,000 and the country. Returns the parsed JSON on success
     * and an empty JSONObject on AuthException. It returns null on an empty body, on a "-" token,
     * or on any other error, which is also reported as a stat event.
     */
    public JSONObject doGetServers(Context context, String server, long requestId) {
        try {

            String nonce = String.valueOf(new Random().nextInt(10000000));
            String country = VpnUtils.getCountry(context);
            final Uri.Builder urlBuilder = Uri.parse(server).buildUpon();
            urlBuilder.appendQueryParameter("app_package_name", context.getPackageName());
            urlBuilder.appendQueryParameter("app_ver_code", String.valueOf(VpnUtils.getVersionCode(context)));
            urlBuilder.appendQueryParameter("app_ver_name", VpnUtils.getVersionName(context));
            urlBuilder.appendQueryParameter("nonce", nonce);
            if (isMTUTest()) {
                urlBuilder.appendQueryParameter("is_mtu_test", "true");
                urlBuilder.appendQueryParameter("is_mtu_all", "true");
            }
            // Only a two-letter code is sent; null or any other length sends "default".
            if (country != null && country.length() == 2) {
                urlBuilder.appendQueryParameter("country", country);
            } else {
                urlBuilder.appendQueryParameter("country", "default");
            }
            server = urlBuilder.build().toString();
            // The header token is derived from the same nonce that was placed in the query.
            String token = VpnUtils.generateHeaderToken(context, nonce);
            if ("-".equals(token)) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            params.put("X-Auth-Token", token);
            params.put("Accept-Encoding", "gzip");
            final String json = HttpsClient.getInstance().get(server, params);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            final JSONObject jsonObject = new JSONObject(json);
            // 获取的列表有数据时存中文件里面
            FileUtils.writeFile(VpnUtils.getLocalFilename(context, "offline.default"), jsonObject.toString(), "UTF-8");
            VpnSharePref.getInstance().setCacheServerVerCode(VpnUtils.getVersionCode(context));
            return jsonObject;
        } catch (AuthException e) {
            // An auth failure clears the saved valid servers and returns an empty object rather
            // than null, which stops getServersFromApi from trying other servers.
            StatUtil.sendStat(context, "vpn_2_get_server_list_error",
                    "reason", "Auth Exception", requestId);
            VpnUtils.saveValidServers(context, new ArrayList<VpnServer>());
            return new JSONObject();
        } catch (Throwable e) {
            e.printStackTrace();

            Map<String, String> contents = new HashMap<>();
            contents.put("exception", e.getMessage());
            contents.put("country", VpnUtils.getCountryCode(context));
            contents.put("url", UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT));
            StatAgent.onEvent(context, "vpn_x_server_api_exception", contents);
        }
        return null;
    }

    @Override
    public VpnUser parseActivateUser(JSONObject obj) throws JSONException {
        VpnUser user = new VpnUser();
        user.mVpnId = obj.getInt("uid");
        user.userToken = obj.getString("token");
        user.activatedAt = obj.getString("activated_at");
        user.mRealId = obj.getInt("user_id");
        return user;
    }

    @Override
    public int getScore(int avgLoad, int speed) {
        // Returns 0 for a non-positive speed. Otherwise loadFactor runs from 1 at load 0 down to 0
        // at MAX_LOAD or above, and raw = speed × (1 + 2·loadFactor²). The result is MAX_SCORE −
        // raw, or 1 once raw reaches MAX_SCORE. For example, load 250 and speed 1000 give factor
        // 0.5, raw 1500 and score 1500; load 0 and speed 1000 give raw 3000 and score 1.
        if (speed <= 0) return 0;

        final float loadFactor = (MAX_LOAD - Math.min(MAX_LOAD, avgLoad)) / (float) MAX_LOAD;
        int score = (int) (speed * (1 + loadFactor * loadFactor * 2));

        if (score < MAX_SCORE) {
            score = MAX_SCORE - score;
        } else {
            score = 1;
        }
        return score;
    }

    @Override
    public JSONObject buildSummitInfo(Context context, VpnUser user, VpnServer vpnServer, int index) {
        JSONObject record = new JSONObject();
        try {
            // index must be valid for getTotalPorts. The port is read before any field is written,
            // so an out-of-range index is caught and the record comes back empty.
            Port port = vpnServer.getTotalPorts().get(index);
            record.put("uid", user.mVpnId);
            record.put("token", user.userToken);
            record.put("user_id", user.mRealId);
            record.put("is_vip", String.valueOf(user.isVip()));
            record.put("user_country", VpnUtils.getCountryCode(context));
            record.put("host", vpnServer.host);
            record.put("protocal", port.proto);
            record.put("port", port.port);
            record.put("isWifi", VpnUtils.isWifiConnected(context));
            record.put("version_name", VpnUtils.getVersionName(context));
            // The channel comes from manifest meta-data and defaults to "DEFAULT".
            record.put("channel_name", VpnUtils.getMetaString(context, "UMENG_CHANNEL", "DEFAULT"));
            record.put("system_language", Locale.getDefault().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return record;
    }

    @Override
    public List<VpnServer> sortServers(List<VpnServer> servers) {
        // Shuffles the caller's list in place with a time-seeded Random and returns the same list
        // object.
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        return servers;
    }

    @Override
    public boolean supportVip() {
        return true;
    }

    /**
     * Returns false here, so doGetServers adds no MTU test parameters unless a subclass overrides
     * this.
     */
    @Override
    public boolean isMTUTest() {
        return false;
    }
}
