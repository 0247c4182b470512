/*
 * Confirmation dialog shown before a VPN disconnect. onStart wires views and clicks, then onResume
 * shows either a cached "disconnect_native" ad or, for VIP users or when none is ready, a plain
 * action layout. Each disconnect path dismisses the dialog and then calls VpnAgent.disconnect;
 * cancel only dismisses. onStop refreshes the ad slot for the next showing.
 */
package free.vpn.unblock.proxy.vpnmonster.splash;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.AdHelper;
import free.vpn.unblock.proxy.vpnmonster.view.DisconnectAdView;

public class DisconnectDialog extends BaseDialogFragment implements View.OnClickListener {

    private DisconnectAdView adView;
    private LinearLayout noAdLayout;
    private TextView cancelText;
    private BaseNativeAd nativeAd;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_disconnect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public void onStart() {
        super.onStart();

        // rootView is set in onCreateView, which runs before onStart, so these lookups do not see
        // null; onResume relies on adView being found here.
        adView = rootView.findViewById(R.id.view_disconnect_ad);
        noAdLayout = rootView.findViewById(R.id.layout_no_ad_action);
        cancelText = rootView.findViewById(R.id.tv_cancel);

        rootView.findViewById(R.id.tv_no_ad_disconnect).setOnClickListener(this);
        rootView.findViewById(R.id.tv_disconnect).setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // VIP users skip the ad lookup entirely and get the plain disconnect layout.
        if (VpnData.isVipUser()) {
            adView.setVisibility(View.GONE);
            noAdLayout.setVisibility(View.VISIBLE);
            return;
        }

        nativeAd = (BaseNativeAd) AdLoader.getAd(context, "disconnect_native");
        adView.setOnAdViewClick(new DisconnectAdView.DisconnectListener() {
            @Override
            public void onAdClick() {

            }

            @Override
            public void onDisconnectClick() {
                VpnNode node = VpnAgent.getInstance().getCurrentNode();
                // Reports the disconnect with the current node's IP, or the literal "null" when no
                // node is set, before dismissing and disconnecting.
                VpnAgent.getInstance().sendStat("vpn_5_disconnect", "host", node == null ? "null" : node.getIp());
                dismiss();
                VpnAgent.getInstance().disconnect();
            }
        });
        if (nativeAd != null) {
            adView.showAd("", nativeAd);
        } else {
            adView.setVisibility(View.GONE);
            noAdLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A shown ad is reloaded in place; if none was available, a fresh load is requested so the
        // next dialog may have one.
        if (nativeAd != null) {
            nativeAd.reload();
        } else {
            AdHelper.loadAdWithOptions(context, true, "disconnect_native");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        } else if (v.getId() == R.id.tv_no_ad_disconnect || v.getId() == R.id.tv_disconnect) {
            // Dismissed before disconnecting, the same order as the ad view's disconnect callback.
            dismiss();
            VpnAgent.getInstance().disconnect();
        }
    }
}
