/*
 * Contract that each product variant implements: the relative API paths it calls, fetching and
 * caching the server list, parsing activation replies, scoring and ordering servers, and its VIP
 * rules. HelperFactory picks the implementation from the app type.
 */
package co.mellevel.lib.helper;

import android.content.Context;

import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface AppHelper {
    String getActivateUrl();
    String getRemainUrl();
    String getPingServerMethod();
    String getConnectRecordMethod();
    String getRequestServersMethod();
    String getFirebaseServerListConfigKey();
    JSONObject getServersFromApi(Context context, String server, long requestId);
    VpnUser parseActivateUser(JSONObject obj) throws JSONException;
    int getScore(int avgLoad, int speed);
    JSONObject buildSummitInfo(Context context, VpnUser user, VpnServer vpnServer, int index);
    List<VpnServer> sortServers(List<VpnServer> servers);
    boolean supportVip();
    boolean isVip(VipInfo vipInfo);
    boolean isSubUser(VipInfo vipInfo);
    boolean isMTUTest();
}
