package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network 4.x (com.facebook.ads.NativeAd). It loads as PlaceholderAd
 * says. Clicks on the registered views and the impression reach the listener set at that time.
 */
public class NativeAd extends PlaceholderAd {
    private AdListener adListener;
    private final List<View> clickViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    @Override
    AdListener listener() {
        return adListener;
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
                    if (adListener != null) {
                        adListener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
        // Audience Network logs an impression once a registered view is actually on screen, but
        // this stub posts onLoggingImpression right after each registration, whether or not the
        // view is ever shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        clickViews.clear();
    }

    public String getAdTitle() {
        return loaded ? "Audience Network test ad" : null;
    }

    public String getAdBody() {
        return loaded ? "A placeholder ad from the Audience Network stand-in." : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Install Now" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image("android.resource://" + context.getPackageName() + "/drawable/standin_ad_icon") : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image("android.resource://" + context.getPackageName() + "/drawable/standin_ad_image") : null;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
