/*
 * Variant of MasterHelper that changes only the API paths and activation parsing, and inherits
 * scoring, server fetching and VIP rules.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.model.VpnUser;

import org.json.JSONObject;

public class MasterProHelper extends MasterHelper {
    @Override
    public String getActivateUrl() {
        return "/v2/activate/";
    }

    @Override
    public String getPingServerMethod() {
        return "/v1/ping/";
    }

    @Override
    public String getConnectRecordMethod() {
        return "/v1/reports/conn/";
    }

    @Override
    public String getRequestServersMethod() {
        return "/v1/servers/list/";
    }

    @Override
    public String getRemainUrl() {
        return "/v3/user/status/";
    }

    /**
     * Unlike the parent, missing fields give "" or 0 instead of throwing, and mVpnId is left
     * unset.
     */
    @Override
    public VpnUser parseActivateUser(JSONObject obj) {
        VpnUser user = new VpnUser();
        user.userToken = obj.optString("token");
        user.activatedAt = obj.optString("activated_at");
        user.mRealId = obj.optInt("user_id");
        return user;
    }
}
