/*
 * Shows an in-house full-screen ad by starting HomeAdActivity for this ad's placement. Apart from
 * show and the platform tag, all behaviour comes from HomeNativeAd.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;

/**
 * 内部全屏广告
 */
public class HomeFullAd extends HomeNativeAd {

    public HomeFullAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public boolean show() {
        // The activity receives the placement through the ad_placement extra. If no activity
        // matches the intent, show returns false instead of throwing.
        Intent intent = new Intent(context, HomeAdActivity.class);
        intent.putExtra("ad_placement", getPlacementName());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getPlatform() {
        return "full_home";
    }
}
