/*
 * Variant of MasterHelper that shuffles server lists and counts either positive remaining time or
 * an active subscription as VIP. It also turns VIP support on and uses its own server-list path
 * and config key.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnUtils;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SnapHelper extends MasterHelper {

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
        return isSubUser(vipInfo);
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
    public String getRequestServersMethod() {
        return "/query/servers_list_pro_opt/";
    }

    @Override
    public String getRemainUrl() {
        return "/v2/query/data/remains/";
    }

    @Override
    public boolean supportVip() {
        return true;
    }

    @Override
    public boolean isMTUTest() {
        return false;
    }

    @Override
    public String getFirebaseServerListConfigKey() {
        return "server_list_opt_v2.json";
    }

    @Override
    public int getScore(int load, int delay) {
        if (delay <= 0) {
            return 0;
        }
        return delay < MAX_SCORE ? MAX_SCORE - delay : 1;
    }
}
