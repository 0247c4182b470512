/*
 * Wraps an SDK native ad identified by an integer placement id, built with a cache size of one and
 * bound to a single listener that reports results. load creates the SDK object when missing,
 * rebuilds it when the cache has expired, requests an ad and records stats and the start time. The
 * listener then fills the base text fields and starts both image loads, or reports an error and
 * calls loadPlacementNextAd. Loaded state comes from the SDK object itself, while loading is
 * tracked locally; view registration goes straight to the SDK object.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class DuNativeAd extends BaseNativeAd {
    /**
     * Passed to the SDK constructor as its cache size.
     */
    private static final int DU_AD_CACHE_SIZE = 1;

    private int pid;
    private com.duapps.ad.DuNativeAd duNativeAd;
    private JSONArray fbidArray;
    private volatile boolean loading = false;

    public DuNativeAd(Context context, int pid) {
        this.context = context;
        this.pid = pid;
    }

    /**
     * Unregisters, detaches and destroys any previous SDK object before building a new one bound
     * to duAdListener; any exception only sends a stat when it has a message and is otherwise
     * swallowed.
     */
    private void init() {
        try {
            if (duNativeAd != null) {
                duNativeAd.unregisterView();
                duNativeAd.setMobulaAdListener(null);
                duNativeAd.destory();
            }

            startLoadTimeStamp = 0;
            loadedTimeStamp = 0;
            iconBitmap = null;
            imageBitmap = null;
            iconBitmapReadyListener = null;
            imageBitmapReadyListener = null;

            duNativeAd = new com.duapps.ad.DuNativeAd(context, pid, DU_AD_CACHE_SIZE);
            duNativeAd.setMobulaAdListener(duAdListener);
        } catch (Exception ex) {
            if (!TextUtils.isEmpty(ex.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_init_exception", ex.getMessage());
            }
        }
    }

    public void setFbidArray(JSONArray fbidArray) {
        this.fbidArray = fbidArray;
    }

    public JSONArray getFbidArray() {
        return fbidArray;
    }

    @Override
    public String getAdId() {
        return String.valueOf(pid);
    }

    @Override
    public void load() {
        if (duNativeAd == null) {
            init();
        }

        // An expired cached ad is torn down and a fresh SDK object built before requesting.
        if (isAdCachedExpired()) {
            init();
        }

        try {
            // If init failed and left no object, nothing is requested and loading keeps its old
            // value.
            if (duNativeAd != null) {
                duNativeAd.load();
                // Set only after load() returns without throwing; an exception clears it again.
                loading = true;

                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                HashMap<String, String> params = new HashMap<>();
                params.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", params);
                Util.reportAdLoadStat(context);

                startLoadTimeStamp = System.currentTimeMillis();
                loadedTimeStamp = 0;
            }
        } catch (Exception ex) {
            // A failed request sends a stat only when there is a message; no listener is called.
            if (!TextUtils.isEmpty(ex.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_load_exception", ex.getMessage());
            }

            loading = false;
        }
    }

    @Override
    public boolean isLoaded() {
        // False while no SDK object exists or once the cache has expired, whatever isAdLoaded()
        // reports.
        return duNativeAd != null && duNativeAd.isAdLoaded() && !isAdCachedExpired();
    }

    /**
     * Set by load and cleared by either result callback or a thrown request.
     */
    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerViewForInteraction(View clickView) {
        if (duNativeAd != null) {
            onAdDisplayedStat(this);
            duNativeAd.registerViewForInteraction(clickView);
        }
    }

    @Override
    public void registerViewForInteraction(View clickView, List<View> assetViews) {
        if (duNativeAd != null) {
            onAdDisplayedStat(this);
            duNativeAd.registerViewForInteraction(clickView, assetViews);
        }
    }

    @Override
    public void unregisterView() {
        if (duNativeAd != null) {
            duNativeAd.unregisterView();
        }
    }

    @Override
    public void reload() {
        // Always rebuilds the SDK object, discarding any held ad, before loading.
        init();
        load();
    }


    // Native Ad callback
    private DuAdListener duAdListener = new DuAdListener() {
        @Override
        public void onError(com.duapps.ad.DuNativeAd ad, AdError adError) {
            // adError is dereferenced without a check, so the SDK must pass a non-null error here.
            onLoadErrorStat(DuNativeAd.this, adError.getErrorCode());
            loading = false;
            if (adListener != null) {
                adListener.onError();
            }

            loadPlacementNextAd();
        }

        @Override
        public void onAdLoaded(com.duapps.ad.DuNativeAd ad) {
            loadedTimeStamp = System.currentTimeMillis();
            // Load time in milliseconds: a start at 1000 and a load at 1850 gives 850.
            onLoadedStat(DuNativeAd.this, loadedTimeStamp - startLoadTimeStamp);

            loading = false;
            // Drops the previous ad's bitmaps before the new image loads begin.
            iconBitmap = null;
            imageBitmap = null;
            loadResources();

            if (adListener != null) {
                adListener.onLoaded();
            }
        }

        @Override
        public void onClick(com.duapps.ad.DuNativeAd ad) {
            onClickStat(DuNativeAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }
    };

    /**
     * Reached only from onAdLoaded, so duNativeAd is set; the rating comes straight from the SDK
     * with no parsing or fallback.
     */
    private void loadResources() {
        adTitle = duNativeAd.getTitle();
        adDescription = duNativeAd.getShortDesc();
        callAction = duNativeAd.getCallToAction();
        iconUrl = duNativeAd.getIconUrl();
        imageUrl = duNativeAd.getImageUrl();
        rating = duNativeAd.getRatings();

        loadIconBitmap();
        loadImageBitmap();
    }

    /**
     * Returns 0 when no SDK object exists yet.
     */
    public float getInctRank() {
        if (duNativeAd != null) {
            return duNativeAd.getInctRank();
        }

        return 0;
    }

    @Override
    public String getPlatform() {
        return "native_du";
    }

    /**
     * Always false; the ad is displayed through registerViewForInteraction instead.
     */
    @Override
    public boolean show() {
        return false;
    }
}
