/*
 * Wraps an SDK advance-native ad identified by a string placement id, requesting it with a 19:10
 * image ratio and, once it arrives, copying its title, description, button text, URLs and rating
 * into the base fields before starting both image loads. The loaded and loading flags track the
 * request; isLoaded also treats an expired cache as not loaded, and load resets state first when
 * the cache has expired. Registering a view attaches the SDK layout, strips click handling from
 * views not in the asset list and wires an ad-choice icon that opens the SDK's link. A failed load
 * reports an error and then calls loadPlacementNextAd.
 */
package co.mellevel.lib.ad.native_ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.cloudtech.ads.callback.CTAdEventListener;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTNative;
import com.cloudtech.ads.core.CTService;
import com.cloudtech.ads.enums.CTImageRatioType;
import com.cloudtech.ads.vo.AdsNativeVO;

import java.util.HashMap;
import java.util.List;

public class CTNativeAd extends BaseNativeAd {

    private String pid;
    private View adClickView;

    private CTAdvanceNative ctAdvanceNative;

    /**
     * Written from SDK callbacks and read by isLoaded and isLoading, hence volatile.
     */
    private volatile boolean loaded = false;
    private volatile boolean loading = false;

    public CTNativeAd(Context context, String pid) {
        this.context = context;
        this.pid = pid;
        init();
    }

    /**
     * Resets to the unloaded state; adTitle, the URLs and rating are not cleared and keep the
     * previous ad's values until loadResources overwrites them.
     */
    private void init() {
        iconBitmap = null;
        imageBitmap = null;
        loaded = false;
        loading = false;
        ctAdvanceNative = null;
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;

        loadedTimeStamp = 0;
        startLoadTimeStamp = 0;
    }

    @Override
    public void registerViewForInteraction(final View clickView) {
        // A no-op, with no display stat, until load() has created the SDK object.
        if (ctAdvanceNative != null) {
            onAdDisplayedStat(this);
            ctAdvanceNative.addADLayoutToADContainer(clickView);
            adClickView = clickView;
            addAdChoice(clickView);
        }
    }

    @Override
    public void registerViewForInteraction(View clickView, List<View> assetViews) {
        if (ctAdvanceNative != null) {
            onAdDisplayedStat(this);
            ctAdvanceNative.addADLayoutToADContainer(clickView);
            adClickView = clickView;
            // Clears touch and click handlers across the tree except on the listed asset views and
            // everything beneath them.
            unregisterAdViewClick(clickView, assetViews);
            addAdChoice(clickView);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addAdChoice(View clickView) {
        // Does nothing if the view tree has no view with the ct_ad_choice id.
        ImageView adChoiceView = clickView.findViewById(R.id.ct_ad_choice);
        if (adChoiceView != null) {
            float densityScale = context.getResources().getDisplayMetrics().density;
            adChoiceView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Minimum size of 16 dp: density 2.0 gives 32 px, density 1.5 gives 24 px.
            adChoiceView.setMinimumWidth((int) (densityScale * 16));
            adChoiceView.setMinimumHeight((int) (densityScale * 16));
            adChoiceView.setImageResource(R.drawable.ic_yeahmobi);
            adChoiceView.setClickable(true);
            // Returning false leaves the touch to normal handling, so the click listener below
            // still runs; it also replaces the touch listener the unregister pass set on this
            // view.
            adChoiceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            adChoiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens only when the SDK offers a non-empty link; FLAG_ACTIVITY_NEW_TASK lets
                    // startActivity work when context is not an Activity.
                    if (ctAdvanceNative != null && !TextUtils.isEmpty(ctAdvanceNative.getAdChoiceLinkUrl())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctAdvanceNative.getAdChoiceLinkUrl()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    public CTAdvanceNative getCtAdvanceNative() {
        return ctAdvanceNative;
    }

    @Override
    public void unregisterView() {
        // A null asset list strips handlers from the whole tree, including views that registration
        // left clickable.
        if (adClickView != null) {
            unregisterAdViewClick(adClickView, null);
            adClickView = null;
        }
    }

    /**
     * Recurses depth-first; a child found in assetViews is not descended into, so its descendants
     * keep their listeners as well.
     */
    private void unregisterAdViewClick(View root, List<View> assetViews) {
        if (root instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) root;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View container = parent.getChildAt(i);
                if (assetViews == null || assetViews.indexOf(container) == -1) {
                    unregisterAdViewClick(container, assetViews);
                }
            }
        }

        // The root itself is cleared unless it is an asset view: its touch listener becomes one
        // returning false and its click listener is removed.
        if (assetViews == null || assetViews.indexOf(root) == -1) {
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            root.setOnClickListener(null);
        }
    }

    @Override
    public void reload() {
        init();
        load();
    }

    @Override
    public String getAdId() {
        return pid;
    }

    @Override
    public void load() {
        // An expired cached ad is dropped so the check below starts a new request.
        if (isAdCachedExpired()) {
            init();
        }

        // Only loaded guards the request; loading does not, so calling again before a callback
        // arrives starts another request.
        if (!loaded) {
            loading = true;
            // The returned object is kept at once so views can be registered; the success callback
            // replaces it with the delivered ad.
            ctAdvanceNative = CTService.getAdvanceNative(pid, context, CTImageRatioType.RATIO_19_TO_10, new CTAdEventListener() {
                @Override
                public void onStartLandingPageFail(CTNative ad) {

                }

                @Override
                public void onAdviewIntoLandpage(CTNative ad) {

                }

                @Override
                public void onAdviewDismissedLandpage(CTNative ad) {

                }

                @Override
                public void onAdviewGotAdSucceed(CTNative ad) {
                    // Set before the null check, so the timestamp changes even when the callback
                    // carries no ad.
                    loadedTimeStamp = System.currentTimeMillis();
                    onLoadedStat(CTNativeAd.this, -1);

                    loading = false;
                    // A success callback without an ad ends the request as not loaded and calls no
                    // listener.
                    if (ad == null) {
                        loaded = false;
                        return;
                    }
                    loaded = true;

                    // loadResources reads from this field, so it must be assigned first.
                    ctAdvanceNative = (CTAdvanceNative) ad;
                    // Text fields are filled before onLoaded; the bitmaps arrive later through the
                    // ready listeners.
                    loadResources();

                    if (adListener != null) {
                        adListener.onLoaded();
                    }
                }

                @Override
                public void onAdviewGotAdFail(CTNative ad) {
                    // The error stat is sent only when the SDK passes an ad object; the flags and
                    // onError are handled either way.
                    if (ad != null) {
                        onLoadErrorStat(CTNativeAd.this, -1);
                    }

                    loading = false;
                    loaded = false;

                    if (adListener != null) {
                        adListener.onError();
                    }

                    // Runs after the listener has heard of the error.
                    loadPlacementNextAd();
                }

                @Override
                public void onAdviewClosed(CTNative ad) {

                }

                @Override
                public void onAdviewClicked(CTNative ad) {
                    onClickStat(CTNativeAd.this);

                    if (adListener != null) {
                        adListener.onClick();
                    }
                }

                @Override
                public void onInterstitialLoadSucceed(CTNative ad) {

                }

                @Override
                public void onAdviewDestroyed(CTNative ad) {

                }

                @Override
                public void onAdsVoGotAdSucceed(AdsNativeVO advo) {

                }
            });

            Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
            HashMap<String, String> params = new HashMap<>();
            params.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", params);
            Util.reportAdLoadStat(context);

            // The request is already issued by this point; startLoadTimeStamp and the cleared
            // loadedTimeStamp mark a load in progress.
            startLoadTimeStamp = System.currentTimeMillis();
            loadedTimeStamp = 0;
        }
    }

    @Override
    public boolean isLoaded() {
        // A loaded ad counts only until its cache expires.
        return loaded && !isAdCachedExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void loadResources() {
        adTitle = ctAdvanceNative.getTitle();
        adDescription = ctAdvanceNative.getDesc();
        callAction = ctAdvanceNative.getButtonStr();
        iconUrl = ctAdvanceNative.getIconUrl();
        imageUrl = ctAdvanceNative.getImageUrl();

        try {
            // Text such as "4.5" gives 4.5; unparsable or null text lands in the catch and gives
            // 5.
            rating = Float.parseFloat(ctAdvanceNative.getRate());
        } catch (Exception ex) {
            rating = 5f;
        }

        loadIconBitmap();
        loadImageBitmap();
    }

    @Override
    public String getPlatform() {
        return "native_ct";
    }

    /**
     * Always false; the ad is displayed through registerViewForInteraction instead.
     */
    @Override
    public boolean show() {
        return false;
    }
}
