/*
 * Renders one native ad at a time into this frame, inflating the layout chosen by setAdLayout,
 * which must therefore be set before showAd. showAd undoes the previous ad's registration, swaps
 * the views and hooks the ad's click into OnAdViewClickListener. An AdMob ad then fills the
 * container itself; any other ad has its title, text, action, icon and cover filled here and is
 * registered for interaction. The field ad holds the ad shown last and is shared with the bitmap
 * callbacks, which check it so that a late image never lands on a replaced ad.
 */
package free.vpn.unblock.proxy.vpnmonster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.IconBitmapReadyListener;
import co.mellevel.lib.ad.native_ad.ImageBitmapReadyListener;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpnmonster.R;

/**
 * Shows a native ad in the layout set last with setAdLayout: the ad layouts with or without a
 * cover, or the AdMob container, which the AdMob ad fills with its own view.
 */
public class NativeAdContainerView extends FrameLayout {
    /**
     * Layout resource that showAd inflates; it has to be set before showAd runs.
     */
    private int adLayout;
    /**
     * The ad currently shown. Bitmap callbacks compare against it, and the next showAd unregisters
     * it.
     */
    private BaseNativeAd ad;
    private OnAdViewClickListener clickListener;

    public NativeAdContainerView(Context context) {
        super(context);
    }

    public void setAdLayout(int layoutResId) {
        adLayout = layoutResId;
    }

    public void setOnAdViewClick(OnAdViewClickListener listener) {
        clickListener = listener;
    }

    /**
     * Builds the views again on each call, so showing the same ad again refreshes it. Images that
     * arrive later are shown only while their ad is still the one shown.
     */
    public void showAd(String scene, final BaseNativeAd nativeAd) {
        // The previous ad's view registration is undone before removeAllViews throws its views
        // away.
        if (ad != null) {
            ad.unregisterView();
        }
        ad = nativeAd;
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(adLayout, this, true);
        // A new listener is set on each showAd. super.onClick keeps the adapter's own handling,
        // and then the click is passed to the container's listener if there is one.
        nativeAd.setAdListener(new AdListenerAdapter() {
            @Override
            public void onClick() {
                super.onClick();
                if (clickListener != null) {
                    clickListener.onAdViewClick();
                }
            }
        });

        // An AdMob ad inflates its install or content layout into admobContainer, so the text,
        // image and registerViewForInteraction steps below are skipped for it.
        if (nativeAd instanceof AdmobAdvancedNativeAd) {
            ((AdmobAdvancedNativeAd) nativeAd).displayAdView(findViewById(R.id.admobContainer),
                    R.layout.layout_splash_admob_advanced_install, R.layout.layout_splash_admob_advanced_content);
            return;
        }

        ((TextView) findViewById(R.id.textViewAppName)).setText(nativeAd.adTitle);
        ((TextView) findViewById(R.id.textViewAppDesc)).setText(nativeAd.adDescription);
        TextView actionText = findViewById(R.id.textViewAction);
        actionText.setText(nativeAd.callAction);

        final ImageView iconImage = findViewById(R.id.imageViewAdIcon);
        // A recycled bitmap can no longer be drawn, so it is treated like a missing one: a
        // placeholder is shown until the ready listener delivers a bitmap.
        if (nativeAd.iconBitmap != null && !nativeAd.iconBitmap.isRecycled()) {
            iconImage.setImageBitmap(nativeAd.iconBitmap);
        } else {
            iconImage.setImageResource(R.drawable.native_ad_load_icon);
            nativeAd.setIconBitmapReadyListener(new IconBitmapReadyListener() {
                @Override
                public void iconBitmapReady(BaseNativeAd baseAd, Bitmap bitmap) {
                    // If showAd has shown another ad since, this view belongs to the old ad and
                    // the bitmap is ignored.
                    if (ad == baseAd) {
                        iconImage.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // Only the layout with a cover has the image view.
        final ImageView coverImage = findViewById(R.id.imageViewAdPic);
        if (coverImage != null) {
            if (nativeAd.imageBitmap != null && !nativeAd.imageBitmap.isRecycled()) {
                coverImage.setImageBitmap(nativeAd.imageBitmap);
            } else if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                coverImage.setImageResource(R.drawable.native_ad_default_image);
            } else {
                coverImage.setImageResource(R.drawable.native_ad_load_image);
                nativeAd.setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                    @Override
                    public void imageBitmapReady(BaseNativeAd baseAd, Bitmap bitmap) {
                        if (ad == baseAd) {
                            coverImage.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        // Facebook ads carry their AdChoices view and take clicks on the action only.
        if (nativeAd instanceof FbNativeAd) {
            NativeAd fbAd = ((FbNativeAd) nativeAd).getFbNativeAd();
            // When getFbNativeAd gives null, no AdChoices view is added, but the action text is
            // still registered.
            if (fbAd != null) {
                ((FrameLayout) findViewById(R.id.adChoiceLayout)).addView(new AdChoicesView(getContext(), fbAd, true));
            }
            nativeAd.registerViewForInteraction(actionText);
        } else {
            // Other platforms register the whole container, so a tap anywhere on the ad counts as
            // an ad click.
            nativeAd.registerViewForInteraction(this);
        }
    }

    public interface OnAdViewClickListener {
        void onAdViewClick();
    }
}
