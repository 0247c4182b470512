package com.cloudtech.ads.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the CloudTech ad SDK (com.cloudtech.ads.core.CTNative): the ad view its callbacks
 * carry.
 */
public class CTNative extends FrameLayout {
    public CTNative(Context context) {
        super(context);
    }
}
