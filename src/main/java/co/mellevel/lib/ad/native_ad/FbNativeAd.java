/*
 * Wraps a Facebook Audience Network native ad behind the BaseNativeAd contract, so callers load
 * it, poll its state and bind views through one interface. Each load or reload drops the previous
 * SDK ad, builds a fresh one in init and starts it. One shared listener then records statistics,
 * copies text and image URLs into the base fields, and passes load, error and click events to the
 * caller's adListener. A failed load either retries once or moves on to the placement's next ad.
 * Non-network error codes are timestamped in preferences so isAdLocked can block loads for
 * configured periods.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FbNativeAd extends BaseNativeAd {

    private NativeAd fbNativeAd;
    private String adId;
    /**
     * Volatile so that a call to isLoading from another thread sees the latest value set by reload
     * or the callbacks.
     */
    private volatile boolean loading = false;
    /**
     * Reset only on a successful load, so after one network-error retry, later network errors go
     * straight to the failure path until some load succeeds.
     */
    private int retryCount = 0;
    private boolean needRetryForError = true;


    /**
     * Checked once at construction; when false, reload never touches the SDK and moves straight to
     * the placement's next ad.
     */
    private boolean fbInstalled;

    /**
     * 创建FB Native广告
     */
    public FbNativeAd(Context context, String adId) {
        this(context, adId, true);
    }

    public FbNativeAd(Context context, String adId, boolean needRetryForError) {
        this.context = context;
        this.adId = adId;
        fbInstalled = Util.isFacebookInstalled(context);
        this.needRetryForError = needRetryForError;
    }

    /**
     * Runs before every load so bitmaps, bitmap listeners and timestamps from a previous ad don't
     * carry over; each new NativeAd gets the shared listener.
     */
    private void init() {
        iconBitmap = null;
        imageBitmap = null;

        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;

        fbNativeAd = new NativeAd(context, adId);
        fbNativeAd.setAdListener(nativeAdListener);

        loadedTimeStamp = 0;
        startLoadTimeStamp = 0;
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        reload();
    }

    @Override
    public boolean show() {
        return false;
    }

    public NativeAd getFbNativeAd() {
        return fbNativeAd;
    }

    @Override
    public boolean isLoaded() {
        // A loaded SDK ad still counts as unavailable once the cache-expiry check reports it as
        // expired.
        return fbNativeAd != null && fbNativeAd.isAdLoaded() && !isAdCachedExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerViewForInteraction(View view) {
        fbNativeAd.registerViewForInteraction(view);
    }

    @Override
    public void registerViewForInteraction(View view, List<View> list) {
        if (fbNativeAd != null)
            fbNativeAd.registerViewForInteraction(view, list);
    }

    @Override
    public void unregisterView() {
        fbNativeAd.unregisterView();
    }

    @Override
    public void reload() {
        try {
            if (fbInstalled) {
                loading = true;
                // Unregistering and detaching the old ad's listener stops late callbacks from a
                // discarded ad from changing this object's state.
                if (fbNativeAd != null) {
                    fbNativeAd.unregisterView();
                    fbNativeAd.setAdListener(null);
                }
                init();
                fbNativeAd.loadAd();
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());

                HashMap<String, String> params = new HashMap<>();
                params.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", params);
                Util.reportAdLoadStat(context);

                // Set after the load request; onAdLoaded subtracts it to get the load duration.
                startLoadTimeStamp = System.currentTimeMillis();
                loadedTimeStamp = 0;
            } else {
                loadPlacementNextAd();
            }
        } catch (Exception e) {
            // Clearing the flag keeps a failed start from leaving isLoading stuck at true.
            loading = false;
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_fb_native_ad_load_exception", e.getMessage());
            }
        }
    }

    /**
     * Shared by every NativeAd that init creates; events reach the caller only when adListener is
     * set.
     */
    private AdListener nativeAdListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            onLoadErrorStat(FbNativeAd.this, adError.getErrorCode());
            // 1000: network error, retried once; other errors are recorded for the lock check. The
            // retry keeps the load going: its own outcome is the one reported.
            if (adError.getErrorCode() != 1000) {
                // The key is the ad id, a slash and the error code; isAdLocked reads these keys
                // back to decide on a lock.
                Util.getPres(context).edit().putLong(getAdId() + "/" + adError.getErrorCode(),
                        System.currentTimeMillis()).apply();
            } else if (retryCount < 1 && needRetryForError) {
                retryCount++;
                // The retry goes through reload, which replaces the SDK ad and keeps loading true,
                // and the early return means the caller hears nothing about this first failure.
                FbNativeAd.this.load();
                return;
            }
            loading = false;
            if (adListener != null) {
                adListener.onError();
            }
            // After reporting the failure, loading moves on to the placement's next ad.
            loadPlacementNextAd();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            retryCount = 0;
            loadedTimeStamp = System.currentTimeMillis();
            // Elapsed milliseconds: a start at 10000 and a load at 11500 report 1500.
            onLoadedStat(FbNativeAd.this, loadedTimeStamp - startLoadTimeStamp);
            loading = false;
            iconBitmap = null;
            imageBitmap = null;
            loadResources();
            if (adListener != null) {
                adListener.onLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            onClickStat(FbNativeAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            onAdDisplayedStat(FbNativeAd.this);
        }
    };


    /**
     * URLs are overwritten only when the SDK supplies an icon or a cover image; bitmap loading
     * starts after all fields are copied.
     */
    private void loadResources() {
        //标题，描述，行动召唤文字
        adTitle = fbNativeAd.getAdTitle();
        adDescription = fbNativeAd.getAdBody();
        callAction = fbNativeAd.getAdCallToAction();

        if (fbNativeAd.getAdIcon() != null) {
            iconUrl = fbNativeAd.getAdIcon().getUrl();
        }

        if (fbNativeAd.getAdCoverImage() != null) {
            imageUrl = fbNativeAd.getAdCoverImage().getUrl();
        }

        // A fixed value; no rating is read from the SDK here.
        rating = 5f;

        loadIconBitmap();
        loadImageBitmap();

    }

    @Override
    public boolean isAdLocked() {

        JSONObject config = FirebaseConfigManager.getFirebaseConfigs("ad_load_error_limits");
        if (config != null) {
            JSONObject fbConfig = config.optJSONObject("facebook");
            if (fbConfig != null) {

                long errorTimeStamp = Util.getPres(context).getLong(getAdId() + "/1002", 0);
                int timeSpan = fbConfig.optInt("lock_secs_frequent_load", 0);
                // Locked while the seconds since the stored error are below the span. With no
                // stored error the timestamp is 0, so the elapsed time is huge; a missing span
                // defaults to 0, which doesn't lock.
                if ((System.currentTimeMillis() - errorTimeStamp) / 1000 < timeSpan) {
                    return true;
                }

                timeSpan = fbConfig.optInt("lock_secs_server_error", 0);
                long startTime = Util.getPres(context).getLong(getAdId() + "/" + AdError.SERVER_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - startTime) / 1000 < timeSpan) {
                    return true;
                }

                timeSpan = fbConfig.optInt("lock_secs_no_fill", 0);
                startTime = Util.getPres(context).getLong(getAdId() + "/" + AdError.NO_FILL_ERROR_CODE, 0);
                // With lock_secs_no_fill at 600 and a no-fill recorded 120 seconds ago, 120 < 600,
                // so the ad stays locked for 480 more seconds.
                if ((System.currentTimeMillis() - startTime) / 1000 < timeSpan) {
                    return true;
                }

                timeSpan = fbConfig.optInt("lock_secs_internal_error", 0);
                startTime = Util.getPres(context).getLong(getAdId() + "/" + AdError.INTERNAL_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - startTime) / 1000 < timeSpan) {
                    return true;
                }


            }
        }
        // Reached when the config or its facebook section is missing, or when no recorded error
        // falls inside its lock span.
        return false;
    }

    @Override
    public boolean isIpSensitive() {
        return false;
    }

    @Override
    public String getPlatform() {
        return "native_fb";
    }
}
