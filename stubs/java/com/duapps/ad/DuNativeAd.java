package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the DU ad SDK's DuNativeAd. load answers later on the main thread: a placeholder ad
 * for a pid registered through DuAdNetwork.init, no fill for any other.
 */
public class DuNativeAd {
    private static final long LOAD_MILLIS = 300;

    private final Context context;
    private final int pid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DuAdListener listener;
    private boolean loaded;
    private final List<View> clickViews = new ArrayList<>();

    public DuNativeAd(Context context, int pid, int cacheSize) {
        this.context = context;
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        loaded = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = DuAdNetwork.isRegistered(pid);
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(DuNativeAd.this);
                } else {
                    listener.onError(DuNativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE));
                }
            }
        }, LOAD_MILLIS);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        clickViews.addAll(clickableViews);
        for (View clickView : clickViews) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(DuNativeAd.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        clickViews.clear();
    }

    public void destory() {
        unregisterView();
        listener = null;
        loaded = false;
    }

    public String getTitle() {
        return loaded ? "DU test ad" : null;
    }

    public String getShortDesc() {
        return loaded ? "A placeholder ad from the DU ad stand-in." : null;
    }

    public String getCallToAction() {
        return loaded ? "Get" : null;
    }

    public String getIconUrl() {
        return loaded ? "android.resource://" + context.getPackageName() + "/drawable/standin_ad_icon" : null;
    }

    public String getImageUrl() {
        return loaded ? "android.resource://" + context.getPackageName() + "/drawable/standin_ad_image" : null;
    }

    public float getRatings() {
        return 4.5f;
    }

    public float getInctRank() {
        return 0;
    }
}
