/*
 * Full-screen native ad shown from the "return_app" placement. onStart shows the first loaded
 * Facebook or AdMob native ad. showAd either lets an AdMob ad inflate its own layout into the root
 * view or fills the template views for a Facebook ad. In both cases it installs a click listener
 * that reloads the ad and sets adClicked and resumeAfterClick. When the user comes back after a
 * click, onResume shows another loaded ad or finishes. currentAd is shared by all of these: image
 * callbacks compare against it, onStop reloads it and onDestroy releases it.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.IconBitmapReadyListener;
import co.mellevel.lib.ad.native_ad.ImageBitmapReadyListener;
import co.mellevel.lib.stat.StatAgent;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpnmonster.R;

import java.util.List;

public class FullNativeAdActivity extends BaseActivity {
    /**
     * The ad currently bound to the views; it stays null until showAd completes.
     */
    private BaseNativeAd currentAd;
    /**
     * This flag and resumeAfterClick are set by the click listeners and cleared each time a new ad
     * is shown.
     */
    private boolean adClicked = false;
    private boolean resumeAfterClick = false;
    private ImageView adImage;
    private ImageView iconImage;
    private TextView titleText;
    private TextView descText;
    private TextView actionText;
    private ContentLoadingProgressBar progressBar;
    private FrameLayout adChoiceContainer;
    private Space actionSpace;
    private ConstraintLayout rootLayout;
    private Space adSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_native_ad);
        initViews();
    }

    @Override
    public void initViews() {
        rootLayout = findViewById(R.id.rootView);
        adImage = findViewById(R.id.imageViewAdPic);
        iconImage = findViewById(R.id.imageViewAdIcon);
        titleText = findViewById(R.id.textViewAppName);
        descText = findViewById(R.id.textViewAppDesc);
        actionText = findViewById(R.id.textViewAction);
        progressBar = findViewById(R.id.progressForwardingAd);
        adChoiceContainer = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpace = findViewById(R.id.adSpaceView);
    }

    /**
     * Takes a View so it can serve as a click handler; if finishing throws, the error is logged as
     * a stat event instead of propagating.
     */
    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
            StatAgent.onEvent(activityContext, "err_show_return_native_ad", "activity show:" + e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first loaded ad of a supported type is shown, and RESULT_OK tells the caller that an
        // ad appeared. If showAd throws, the error is logged and the next candidate is tried. If
        // none works, the initial views and result stay as they are.
        List<BaseAd> adList = AdLoader.getPlacementAdList("return_app");
        if (adList != null) {
            for (BaseAd ad : adList) {
                if (ad.isLoaded() && (ad instanceof FbNativeAd || ad instanceof AdmobAdvancedNativeAd)) {
                    try {
                        showAd((BaseNativeAd) ad);
                        setResult(RESULT_OK);
                        return;
                    } catch (Exception e) {
                        StatAgent.onEvent(activityContext, "err_show_return_native_ad", "activity show:" + e);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after an ad click, since the click listener reloaded the ad. If no supported ad is
        // loaded, or the click flag is unset, the screen finishes and the user returns to the app.
        if (resumeAfterClick) {
            if (adClicked) {
                List<BaseAd> adList = AdLoader.getPlacementAdList("return_app");
                if (adList != null) {
                    for (BaseAd ad : adList) {
                        if (ad.isLoaded() && (ad instanceof AdmobAdvancedNativeAd || ad instanceof FbNativeAd)) {
                            try {
                                showAd((BaseNativeAd) ad);
                                return;
                            } catch (Exception e) {
                                StatAgent.onEvent(activityContext, "err_show_return_native_ad", "activity show:" + e);
                            }
                        }
                    }
                }
            }

            try {
                finish();
            } catch (Exception e) {
                StatAgent.onEvent(activityContext, "err_show_return_native_ad", "activity show:" + e);
            }
        } else if (currentAd != null) {
            //do nothing
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_full_native_ad;
    }

    /**
     * Used for Facebook ads, which fill these template views; the progress bar stays hidden until
     * a click shows it.
     */
    private void showAdViews() {
        adImage.setVisibility(View.VISIBLE);
        iconImage.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        descText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceContainer.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
    }

    /**
     * AdMob ads bring their own inflated view, so every template view is hidden, including the
     * progress bar.
     */
    private void hideAdViews() {
        adImage.setVisibility(View.INVISIBLE);
        iconImage.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        descText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceContainer.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionText.setVisibility(View.INVISIBLE);
    }

    private void showAd(final BaseNativeAd nativeAd) {
        // The previous ad is unregistered so it stops tracking the old views. Any AdMob view
        // inflated earlier under admobRootView is removed, so only one ad layout sits in the root.
        if (currentAd != null) {
            currentAd.unregisterView();
        }
        View adLayout = findViewById(R.id.admobRootView);
        if (adLayout != null) {
            rootLayout.removeView(adLayout);
        }

        if (nativeAd instanceof AdmobAdvancedNativeAd) {
            hideAdViews();
            // The adSpace placeholder's layout params place the AdMob view where the template
            // reserves space; displayAdView receives both the install and the content layout
            // resources.
            ViewGroup.LayoutParams params = adSpace.getLayoutParams();
            ((AdmobAdvancedNativeAd) nativeAd).displayAdView(rootLayout, R.layout.layout_full_native_ad_admob_install,
                    R.layout.layout_full_native_ad_admob_content, params);
            nativeAd.setAdListener(new AdListenerAdapter() {
                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    nativeAd.reload();
                    resumeAfterClick = true;
                }
            });
            // The flags are cleared after the listener is set, so a stale click from a previous ad
            // does not carry over.
            currentAd = nativeAd;
            adClicked = false;
            resumeAfterClick = false;
            return;
        }

        showAdViews();
        // Clearing first keeps a second AdChoicesView from stacking up when another ad is shown.
        adChoiceContainer.removeAllViews();
        // Any ad that is not AdMob is cast to FbNativeAd; the callers in this class pass only
        // these two types.
        FbNativeAd fbAd = (FbNativeAd) nativeAd;
        NativeAd ad = fbAd.getFbNativeAd();
        if (ad != null) {
            AdChoicesView adChoicesView = new AdChoicesView(activityContext, ad, true);
            adChoiceContainer.addView(adChoicesView);
        }


        titleText.setText(nativeAd.adTitle);
        if (!TextUtils.isEmpty(nativeAd.adDescription)) {
            descText.setText(nativeAd.adDescription);
        } else {
            descText.setVisibility(View.INVISIBLE);
        }
        actionText.setText(nativeAd.callAction);
        // A ready, non-recycled bitmap is used directly. With no URL, a fixed placeholder is
        // shown. Otherwise a loading placeholder is shown and the listener swaps in the bitmap
        // later. It does so only if this ad is still currentAd, so a late callback for a replaced
        // ad is ignored.
        if (nativeAd.iconBitmap != null && !nativeAd.iconBitmap.isRecycled()) {
            iconImage.setImageBitmap(nativeAd.iconBitmap);
        } else if (TextUtils.isEmpty(nativeAd.iconUrl)) {
            iconImage.setImageResource(R.drawable.ad_load_icon);
        } else {
            iconImage.setImageResource(R.drawable.native_ad_load_icon);
            nativeAd.setIconBitmapReadyListener(new IconBitmapReadyListener() {
                @Override
                public void iconBitmapReady(BaseNativeAd baseAd, Bitmap bitmap) {
                    if (currentAd != null && currentAd == baseAd) {
                        iconImage.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // The main image follows the same three cases as the icon: ready bitmap, no URL, or
        // placeholder plus listener guarded by currentAd.
        if (nativeAd.imageBitmap != null && !nativeAd.imageBitmap.isRecycled()) {
            adImage.setImageBitmap(nativeAd.imageBitmap);
        } else if (TextUtils.isEmpty(nativeAd.imageUrl)) {
            adImage.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adImage.setImageResource(R.drawable.native_ad_load_image);
            nativeAd.setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                @Override
                public void imageBitmapReady(BaseNativeAd baseAd, Bitmap bitmap) {
                    if (currentAd != null && currentAd == baseAd) {
                        adImage.setImageBitmap(bitmap);
                    }
                }
            });
        }
        // Only the call-to-action text is registered, so the rest of the template does not trigger
        // the ad.
        nativeAd.registerViewForInteraction(actionText);
        adClicked = false;
        resumeAfterClick = false;
        // On click the ad stops tracking its view, and the button is swapped for the progress bar.
        // The ad then reloads, so onResume can show the refreshed ad when the user returns.
        nativeAd.setAdListener(new AdListenerAdapter() {
            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
                resumeAfterClick = true;
                nativeAd.unregisterView();
                actionText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                nativeAd.reload();
            }
        });
        currentAd = nativeAd;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The AdChoicesView is dropped while stopped; showAd adds a new one the next time an ad is
        // bound.
        if (adChoiceContainer.getChildCount() > 0) {
            adChoiceContainer.removeAllViews();
        }

        // While the VPN is connected and the ad was not clicked, the ad is reloaded in the
        // background. A clicked ad was already reloaded by its listener.
        if (VpnAgent.getInstance().isConnected() && !adClicked) {
            if (currentAd != null) {
                currentAd.reload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the bitmap listeners keeps callbacks that arrive after destroy from touching
        // this activity's views. AdMob ads also release their view holder.
        if (currentAd != null) {
            currentAd.setIconBitmapReadyListener(null);
            currentAd.setImageBitmapReadyListener(null);
        }
        if (currentAd != null && currentAd instanceof AdmobAdvancedNativeAd) {
            ((AdmobAdvancedNativeAd) currentAd).releaseViewHold();
        }
        super.onDestroy();
    }
}
