package com.cloudtech.ads.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cloudtech.ads.callback.CTAdEventListener;

/**
 * Stand-in for the CloudTech ad SDK (com.cloudtech.ads.core.CTAdvanceNative): a native ad and the
 * frame it is shown in. The app's ad layout goes into the frame with addADLayoutToADContainer, and a
 * click on it reaches the listener.
 */
public class CTAdvanceNative extends CTNative {
    final CTAdEventListener listener;
    boolean loaded;

    CTAdvanceNative(Context context, CTAdEventListener listener) {
        super(context);
        this.listener = listener;
    }

    public void addADLayoutToADContainer(View adLayout) {
        if (adLayout.getParent() != this) {
            if (adLayout.getParent() != null) {
                ((ViewGroup) adLayout.getParent()).removeView(adLayout);
            }
            removeAllViews();
            addView(adLayout);
        }
        adLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdviewClicked(CTAdvanceNative.this);
            }
        });
    }

    public String getAdChoiceLinkUrl() {
        return "https://www.cloudtech.example/privacy";
    }

    public String getTitle() {
        return loaded ? "CloudTech test ad" : null;
    }

    public String getDesc() {
        return loaded ? "A placeholder ad from the CloudTech stand-in." : null;
    }

    public String getButtonStr() {
        return loaded ? "Learn More" : null;
    }

    public String getIconUrl() {
        return loaded ? "android.resource://" + getContext().getPackageName() + "/drawable/standin_ad_icon" : null;
    }

    public String getImageUrl() {
        return loaded ? "android.resource://" + getContext().getPackageName() + "/drawable/standin_ad_image" : null;
    }

    public String getRate() {
        return "4.5";
    }
}
