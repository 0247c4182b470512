/*
 * Stacks a native ad container above an inflated disconnect layout and routes both kinds of tap to
 * one DisconnectListener. The container reports ad clicks through the stored listener.
 * setOnAdViewClick stores that listener and also wires the disconnect button to it. showAd picks
 * the container layout for the ad's type before asking the container to build the views, because
 * the container inflates whichever layout was set last.
 */
package free.vpn.unblock.proxy.vpnmonster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;

import free.vpn.unblock.proxy.vpnmonster.R;

/**
 * The disconnect dialog's native ad with a disconnect button of its own under it.
 */
public class DisconnectAdView extends LinearLayout {
    private final NativeAdContainerView adContainer;
    private DisconnectListener listener;

    public DisconnectAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        adContainer = new NativeAdContainerView(context);
        // The container is added before the layout is inflated, so in this vertical layout the ad
        // sits above the disconnect button.
        addView(adContainer);
        LayoutInflater.from(context).inflate(R.layout.layout_disconnect_ad, this, true);
        adContainer.setOnAdViewClick(new NativeAdContainerView.OnAdViewClickListener() {
            @Override
            public void onAdViewClick() {
                // Ad clicks that arrive before setOnAdViewClick has run are dropped.
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
    }

    /**
     * Takes over the disconnect button, which the dialog set up before.
     */
    public void setOnAdViewClick(DisconnectListener disconnectListener) {
        listener = disconnectListener;
        findViewById(R.id.tv_disconnect).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDisconnectClick();
            }
        });
    }

    public void showAd(String scene, BaseNativeAd ad) {
        // AdMob ads get the container layout, which they fill with their own view; every other ad
        // type gets the layout without a cover image.
        adContainer.setAdLayout(ad instanceof AdmobAdvancedNativeAd ? R.layout.layout_admob_container
                : R.layout.layout_native_ad_view_no_cover);
        adContainer.showAd(scene, ad);
    }

    public interface DisconnectListener {
        void onAdClick();

        void onDisconnectClick();
    }
}
