package co.mellevel.lib.vip.interfaces;

import android.app.Activity;

public interface VipInterface {

    /**
     * 用于标注需要哪个地址
     */
    enum Method{
        BUY,
        BONUS,
        APP_LIST,
        VPN_AD
    }

    /**
     * 获取某个地址的URL
     *
     * @param method 类型
     * @return 对应的Url地址
     */
    String getVipMethodUrl(Method method);

    /**
     * 获取VIP的地址
     *
     * @return Url 路径
     */
    String getVipBuyUrl();

    /**
     * 获取试用vip的地址
     *
     * @return Url 路径
     */
    String getVipBonusUrl();

    /**
     * 显示欢迎页面
     *
     * @param activity 当前的Activity
     */
    void showWelcomePage(Activity activity);

}
