/*
 * Supplies the VIP module's URLs and welcome screen. Subclasses change only the path pieces and
 * welcome behaviour. getVipMethodUrl stitches those pieces onto the API server address.
 */
package co.mellevel.lib.vip.impl;

import android.app.Activity;
import android.content.Intent;

import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;
import co.mellevel.lib.vip.interfaces.VipInterface;

/**
 * 给VIP模块提供定制化数据
 */
public class VipSimpleImpl implements VipInterface{

    /**
     * Builds the full address for a requested endpoint by appending the matching overridable path
     * to UrlGenerator.getApiServer().
     */
    @Override
    public String getVipMethodUrl(Method method) {
        String baseUrl = UrlGenerator.getApiServer();
        switch (method){
            case BUY:
                return baseUrl + getVipBuyUrl();
            case BONUS:
                return baseUrl + getVipBonusUrl();
            case APP_LIST:
                return baseUrl + getAppListUrl();
            case VPN_AD:
                // The VPN ad address already carries its own host, so it is returned without the
                // API server prefix.
                return getVpnAdUrl();
            default:
                // An unmatched constant yields the bare server address.
                return baseUrl;
        }
    }

    /**
     * 开启欢迎页面
     */
    @Override
    public void showWelcomePage(Activity activity) {
        // The "free_vip" extra is always false here, so the welcome screen opens in its non-trial
        // form.
        Intent intent = new Intent(activity, VipWelcomeActivity.class);
        intent.putExtra("free_vip", false);
        activity.startActivity(intent);
    }

    /**
     * 获取VIP的地址
     *
     * @return Url 路径
     */
    @Override
    public String getVipBuyUrl(){
        return "/v3/service/buy/";
    }

    /**
     * 获取试用vip的地址
     *
     * @return Url 路径
     */
    @Override
    public String getVipBonusUrl(){
        return "/service/bonus/";
    }

    /**
     * 获取应用列表的地址
     *
     * @return Url 路径 不包含域名
     */
    public String getAppListUrl() {
        return "/query/support_apps/";
    }

    /**
     * 获取VPN的Ad地址
     *
     * @return Url 带域名
     */
    public String getVpnAdUrl() {
        return "http://promo.mellevel.co/get_list";
    }
}
