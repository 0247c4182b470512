/*
 * Holds one ad placement's settings: its configuration name, an on/off switch and the list of ads.
 * The getters and setters do no validation, and setAds keeps the list reference it is given.
 */
package co.mellevel.lib.ad.config;

import co.mellevel.lib.ad.base.BaseAd;

import java.util.ArrayList;

/**
 * 广告位属性
 */
public class AdPlacementAttr {
    private String placementName;  //广告位配置名称
    private boolean enable; //广告位开关
    private ArrayList<BaseAd> ads; //广告列表

    public ArrayList<BaseAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<BaseAd> ads) {
        this.ads = ads;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    /**
     * Used for logging. The ads list is printed through ArrayList's toString, so each BaseAd's own
     * toString appears, and a null list prints as null.
     */
    @Override
    public String toString() {
        return "placementName:" + placementName + " / enable:" + enable + " / ads=" + ads;
    }
}
