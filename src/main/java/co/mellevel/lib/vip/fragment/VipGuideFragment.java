/*
 * Shows the VIP guide. Creating it records a "vip_guide_show" event and clears the show-guide flag
 * in VipSharePref. The trial button starts a one-month trial subscription purchase through
 * BillingAgent, and the close button is passed on to a listener the host sets. Taps on the root
 * view also reach onClick, but they match neither button id and so do nothing.
 */
package co.mellevel.lib.vip.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.engine.VipAgent;
import co.mellevel.lib.vip.engine.VipSharePref;

public class VipGuideFragment extends Fragment implements View.OnClickListener {
    private BillingAgent mBillingAgent;
    private OnVipGuideListener onVipGuideListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing is set up only when the host is an AppCompatActivity. Otherwise the trial button
        // shows an error toast.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            mBillingAgent = BillingAgent.getInstance((AppCompatActivity) getActivity());
        }

        VipAgent.sendStat("vip_guide_show");
        VipSharePref.getInstance().setShowVipGuide(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container but not attached to it, since the fragment manager
        // attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.layout_vip_guide, container, false);
        rootView.findViewById(R.id.vip_trial_tv).setOnClickListener(this);
        rootView.findViewById(R.id.vip_guide_close_tv).setOnClickListener(this);
        // The root listener makes the whole view clickable, so taps are taken here and not passed
        // to views underneath.
        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vip_trial_tv) {
            if (mBillingAgent != null) {
                // The "vip_guide_click" event is sent only when the purchase flow was actually
                // started.
                mBillingAgent.initiatePurchaseFlow("vpn_sub_1month_trial", "subs");
                VipAgent.sendStat("vip_guide_click");
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.google_play_console_error), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.vip_guide_close_tv) {
            // If no listener has been set, pressing close does nothing.
            if (onVipGuideListener != null) {
                onVipGuideListener.onClose();
            }
        }
    }

    public void setOnVipGuideListener(OnVipGuideListener onVipGuideListener) {
        this.onVipGuideListener = onVipGuideListener;
    }

    public interface OnVipGuideListener {
        void onClose();
    }
}
