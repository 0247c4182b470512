package co.mellevel.lib.rate;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.rate.util.Util;

import free.vpn.unblock.proxy.vpnmonster.R;

/**
 * Five-star rate prompt, shown as a dialog or added into a container. Five stars open the store
 * page, fewer stars ask for feedback; either choice, like "later", closes the prompt.
 */
public class RateDialogFragment extends DialogFragment {
    private RateClickListenerAdapter rateClickListener = new RateClickListenerAdapter();

    public void setRateClickListener(RateClickListenerAdapter listener) {
        rateClickListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate_dialog, container, false);
        ViewGroup stars = view.findViewById(R.id.layout_rate_stars);
        for (int i = 0; i < stars.getChildCount(); i++) {
            final int star = i + 1;
            stars.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStarClick(star);
                }
            });
        }
        view.findViewById(R.id.tv_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    private void onStarClick(int star) {
        rateClickListener.onStarClick(star);
        if (star == 5) {
            Util.viewAppInMarket(getActivity(), getActivity().getPackageName());
        } else {
            rateClickListener.onFeedback();
        }
        close();
    }

    /**
     * Dismissing removes the fragment in both uses; the listener hands an embedding container back.
     */
    private void close() {
        rateClickListener.onDismiss();
        dismissAllowingStateLoss();
    }
}
