/*
 * Extends the simple implementation, swapping in a different purchase path and showing no welcome
 * screen.
 */
package co.mellevel.lib.vip.impl;

import android.app.Activity;

/**
 * 开启VIP模式特有的一些功能
 */
public class VipMonsterHelper extends VipSimpleImpl {
    @Override
    public String getVipBuyUrl() {
        return "/purchase/";
    }

    /**
     * 不显示欢迎页面
     */
    @Override
    public void showWelcomePage(Activity activity) {
    }
}
