/*
 * Loads an AdMob native ad that can arrive as either an app-install or a content ad, and copies
 * its headline, body, action text and image URLs into the fields the shared native-ad base class
 * holds. load starts an AdLoader whose two format listeners both feed onAdLoaded, while
 * admobListener handles failures and clicks. The loading flag and the start and loaded timestamps
 * tie these callbacks back to load. displayAdView works only after an ad has arrived: it inflates
 * the layout for the ad's format, binds the ad and registers image callbacks. Those callbacks hold
 * the inflated views until releaseViewHold or destroy(true) clears them.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.StatName;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.List;

/**
 * AdMob "advanced" native ad: an app-install or a content ad. It fills the same fields as the
 * other native ads, and displayAdView shows it in AdMob's own view, whose call-to-action takes the
 * clicks.
 */
public class AdmobAdvancedNativeAd extends BaseNativeAd {
    private String adId;
    /**
     * Set only by onAdLoaded and cleared only by destroy. Its runtime class picks the layout in
     * displayAdView.
     */
    private NativeAd admobNativeAd;
    /**
     * Volatile, so isLoading sees the writes made by load and by the SDK callbacks whatever thread
     * reads it.
     */
    private volatile boolean loading = false;

    public AdmobAdvancedNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public String getPlatform() {
        return "native_advanced_admob";
    }

    @Override
    public void load() {
        // A loaded, unexpired ad is kept; an expired one is replaced.
        if (isLoaded()) {
            return;
        }
        try {
            // Raised before the request is built. It falls again in onAdLoaded, in
            // onAdFailedToLoad, or in the catch below when building or sending the request throws.
            loading = true;
            new com.google.android.gms.ads.AdLoader.Builder(context, adId)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                            onAdLoaded(ad, ad.getHeadline(), ad.getBody(), ad.getCallToAction(), ad.getIcon(), ad.getImages());
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            onAdLoaded(ad, ad.getHeadline(), ad.getBody(), ad.getCallToAction(), ad.getLogo(), ad.getImages());
                        }
                    })
                    .withAdListener(admobListener)
                    .build()
                    .loadAd(new AdRequest.Builder().build());
            // Every request is counted per placement, and at most once a day per user through
            // reportAdLoadStat.
            Util.statAd(context, StatName.SDK100_AD_LOAD, getPlacementName(), getPlatform());
            Util.reportAdLoadStat(context);

            // The start time lets onAdLoaded report how long the load took. Zeroing
            // loadedTimeStamp drops the previous ad's load time.
            startLoadTimeStamp = System.currentTimeMillis();
            loadedTimeStamp = 0;
        } catch (Exception e) {
            loading = false;
            // Only exceptions that have a message are reported, because the message is the event's
            // value.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, StatName.SDK100_ADMOB_NATIVE_AD_LOAD_EXCEPTION, e.getMessage());
            }
        }
    }

    @Override
    public void reload() {
        // Without destroying first, an unexpired ad would keep isLoaded true and load would return
        // at once.
        destroy(false);
        load();
    }

    @Override
    public boolean isLoaded() {
        // An ad past the base class's cache expiry counts as not loaded, so the next load fetches
        // a fresh one.
        return admobNativeAd != null && !isAdCachedExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean show() {
        // This ad appears only through displayAdView or registerViewForInteraction, so show does
        // nothing and returns false.
        return false;
    }

    /**
     * Common path for both formats. It stores the ad, times the load, copies the texts and the
     * first image URL into the base fields, then drops the old bitmaps and starts fetching the new
     * ones before adListener hears of the load.
     */
    private void onAdLoaded(NativeAd ad, CharSequence headline, CharSequence body, CharSequence action,
                            NativeAd.Image icon, List<NativeAd.Image> images) {
        admobNativeAd = ad;
        loadedTimeStamp = System.currentTimeMillis();
        onLoadedStat(this, loadedTimeStamp - startLoadTimeStamp);
        loading = false;

        adTitle = toString(headline);
        adDescription = toString(body);
        callAction = toString(action);
        iconUrl = icon == null ? null : icon.getUri().toString();
        // Only the first image is used. A null or empty list leaves imageUrl null.
        imageUrl = images == null || images.isEmpty() ? null : images.get(0).getUri().toString();
        // Cleared so that displayAdView shows its placeholders, not the previous ad's pictures,
        // until the new bitmaps arrive.
        iconBitmap = null;
        imageBitmap = null;
        loadIconBitmap();
        loadImageBitmap();

        if (adListener != null) {
            adListener.onLoaded();
        }
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private static String toString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /**
     * A single listener shared by every load. Failures are counted and handed on to
     * loadPlacementNextAd, and leaving the app is counted as a click.
     */
    private final AdListener admobListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            onLoadErrorStat(AdmobAdvancedNativeAd.this, errorCode);
            loading = false;
            if (adListener != null) {
                adListener.onError();
            }
            loadPlacementNextAd();
        }

        @Override
        public void onAdLeftApplication() {
            // AdMob signals a click here only as the user leaving the app, so that event is what
            // gets counted as the click.
            onClickStat(AdmobAdvancedNativeAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }
    };

    public void displayAdView(ViewGroup container, int installLayoutRes, int contentLayoutRes) {
        displayAdView(container, installLayoutRes, contentLayoutRes, null);
    }

    /**
     * Inflates the layout of the loaded format (its root a NativeAdView with the ids ad_headline,
     * ad_body, ad_call_to_action, ad_icon and ad_image), binds the ad and adds it to container, with
     * layoutParams when given. Images still loading show when they arrive.
     */
    public void displayAdView(ViewGroup container, int installLayoutRes, int contentLayoutRes, ViewGroup.LayoutParams layoutParams) {
        // Nothing is inflated or added until an ad has arrived.
        if (admobNativeAd == null) {
            return;
        }
        // The ad's own class picks the layout: app-install ads use installLayoutRes and content
        // ads use contentLayoutRes.
        int layoutRes = admobNativeAd instanceof NativeAppInstallAd ? installLayoutRes : contentLayoutRes;
        NativeAdView adView = (NativeAdView) LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
        ((TextView) adView.findViewById(R.id.ad_headline)).setText(adTitle);
        ((TextView) adView.findViewById(R.id.ad_body)).setText(adDescription);
        TextView actionView = adView.findViewById(R.id.ad_call_to_action);
        actionView.setText(callAction);

        final ImageView iconView = adView.findViewById(R.id.ad_icon);
        final ImageView imageView = adView.findViewById(R.id.ad_image);
        // A bitmap that is already fetched shows at once. Otherwise a placeholder shows, and the
        // ready callback swaps the bitmap in later while keeping a reference to iconView.
        if (iconBitmap != null) {
            iconView.setImageBitmap(iconBitmap);
        } else {
            iconView.setImageResource(R.drawable.native_ad_load_icon);
            setIconBitmapReadyListener(new IconBitmapReadyListener() {
                @Override
                public void iconBitmapReady(BaseNativeAd ad, Bitmap bitmap) {
                    iconView.setImageBitmap(bitmap);
                }
            });
        }
        if (imageBitmap != null) {
            imageView.setImageBitmap(imageBitmap);
        } else {
            imageView.setImageResource(R.drawable.native_ad_load_image);
            setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                @Override
                public void imageBitmapReady(BaseNativeAd ad, Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }

        // Makes actionView the call-to-action asset that AdMob tracks, then attaches the ad to the
        // view.
        adView.setCallToActionView(actionView);
        adView.setNativeAd(admobNativeAd);
        if (layoutParams != null) {
            container.addView(adView, layoutParams);
        } else {
            container.addView(adView);
        }
        // Counted once per call, so calling displayAdView twice adds two views and two display
        // stats.
        onAdDisplayedStat(this);
    }

    /**
     * Lets go of the views displayAdView bound, which the image callbacks hold.
     */
    public void releaseViewHold() {
        // With both listeners gone, the ImageViews they captured are no longer held by this ad.
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;
    }

    /**
     * Destroys the loaded ad; with releaseViews, also lets go of its views.
     */
    public void destroy(boolean releaseViews) {
        // With no ad loaded this step does nothing. Nulling the field makes isLoaded false until
        // the next load delivers.
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
            admobNativeAd = null;
        }
        if (releaseViews) {
            releaseViewHold();
        }
    }

    /**
     * Outside displayAdView the ad is shown in the caller's views, and only counted as shown:
     * AdMob takes clicks in its own view alone.
     */
    @Override
    public void registerViewForInteraction(View clickView) {
        onAdDisplayedStat(this);
    }

    @Override
    public void registerViewForInteraction(View clickView, List<View> assetViews) {
        onAdDisplayedStat(this);
    }

    /**
     * Neither registerViewForInteraction method attaches anything, so there is nothing to undo.
     */
    @Override
    public void unregisterView() {
    }
}
