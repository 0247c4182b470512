package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads before v20 (com.google.android.gms.ads.formats.NativeAd): the
 * assets both native formats share. A click on the call-to-action of the NativeAdView that shows the
 * ad reaches the loader's AdListener as leaving the app.
 */
public abstract class NativeAd {
    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    final Image icon;
    private final Image image;
    AdListener adListener;

    NativeAd(CharSequence headline, CharSequence body, CharSequence callToAction, Image icon, Image image, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.image = image;
        this.adListener = adListener;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public void destroy() {
        adListener = null;
    }

    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
