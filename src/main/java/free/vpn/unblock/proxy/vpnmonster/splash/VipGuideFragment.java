/*
 * Shows the VIP trial screen as a frameless dialog with the Holo Light theme; on each resume it
 * stores that the guide was shown and wires the trial button to a one-month trial subscription
 * purchase and the close button to dismiss.
 */
package free.vpn.unblock.proxy.vpnmonster.splash;

import android.os.Bundle;
import android.view.View;

import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

public class VipGuideFragment extends BaseDialogFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_vip_guide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public void onResume() {
        super.onResume();
        PrefsUtil.putBoolean2(context, "show_vip_guide", true);

        rootView.findViewById(R.id.vip_trial_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product id and the "subs" type go to BillingAgent, with the activity
                // supplied by BaseDialogFragment.
                BillingAgent.getInstance(activity)
                        .initiatePurchaseFlow("vpn_sub_1month_trial", "subs");
            }
        });

        rootView.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
