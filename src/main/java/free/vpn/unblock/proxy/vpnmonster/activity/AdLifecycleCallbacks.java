/*
 * Shows a full-screen return ad when the user comes back to the app after some time away, by
 * watching every activity's lifecycle once registered on the Application. Pausing an ordinary
 * activity records a timestamp in AppContext. Stopping one starts loading an ad for the return_app
 * placement. Resuming any activity checks the time gap and, if it is long enough, shows a loading
 * dialog and then the ad. Pauses of ad activities set adShowing instead, so coming back from an ad
 * neither records a new timestamp nor triggers another ad, and VIP users skip both loading and
 * showing.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnData;

import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;
import com.mobvista.msdk.shell.MVActivity;

import free.vpn.unblock.proxy.vpnmonster.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Single registered instance; null until register first runs.
     */
    private static AdLifecycleCallbacks instance;
    /**
     * Set by the last paused activity: true when it was an ad screen, false for any other.
     */
    private boolean adShowing = false;
    /**
     * Dialog shown during the 1.2-second wait before the ad; the delayed runnable reads it again
     * and dismisses it only if it is still showing.
     */
    private ProgressDialog loadingDialog;

    /**
     * Calling this more than once does nothing after the first call, so each lifecycle event
     * reaches these callbacks only once.
     */
    public static void register(Application application) {
        if (instance == null) {
            instance = new AdLifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!VpnData.isVipUser()) {
            showReturnAd(activity);
        }

        // Runs on every resume, VIP or not, clearing the flag that onActivityPaused sets to true
        // for ordinary activities.
        AppContext.getInstance().setReady(false);
    }

    private void showReturnAd(Activity activity) {
        // Zero means no ordinary activity has paused yet, so the first launch shows no ad.
        // Example: a pause at t and a resume at t + 31000 ms gives 31000 > 30000, so an ad is
        // scheduled; moving between two of the app's own screens takes milliseconds and shows
        // none.
        long startTime = AppContext.getInstance().getStartTime();
        // The excluded activity neither shows the ad here nor records a pause time in
        // onActivityPaused.
        if (activity instanceof ACDataActivity) {
            return;
        }

        // Show the return ad only after the app was in background for more than 30 seconds
        if (!adShowing && startTime != 0 && System.currentTimeMillis() - startTime > 30 * 1000) {

            // This only checks whether an ad is ready; if none is, a load starts now so it may
            // finish during the dialog's delay.
            BaseAd returnAd = AdLoader.getAd(activity, "return_app", false, false);
            if (returnAd == null) {
                loadReturnAd(activity);
            }

            // The dialog appears even when no ad is ready; the runnable still dismisses it and
            // then shows nothing if no ad arrived.
            loadingDialog = new ProgressDialog(activity, R.style.MonsterDialogStyle);
            loadingDialog.setMessage(activity.getString(R.string.loading));
            loadingDialog.show();
            // Lifecycle callbacks run on the main thread, so this Handler and its runnable use the
            // main looper; the runnable fires 1200 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            // A failed dismiss is reported as a stat event, and the ad is still
                            // attempted afterwards.
                            Map<String, String> params = new HashMap<>();
                            params.put("errorMsg", e.getMessage());
                            params.put("activity", activity.getClass().getSimpleName());
                            StatAgent.onEvent(activity, "dismiss_dialog", params);
                        }

                        // Fetched again after the delay because the load started above may have
                        // completed in the meantime.
                        BaseAd ad = AdLoader.getAd(activity, "return_app");
                        if (ad != null) {
                            // Only the two supported native types are shown, through
                            // FullNativeAdActivity; other native types are skipped, while
                            // HomeFullAd and every non-native ad show themselves.
                            if (ad instanceof BaseNativeAd && !(ad instanceof HomeFullAd)) {
                                if (ad instanceof AdmobAdvancedNativeAd || ad instanceof FbNativeAd) {
                                    try {
                                        Intent intent = new Intent(activity, FullNativeAdActivity.class);
                                        activity.startActivity(intent);
                                    } catch (Exception ex) {
                                        StatAgent.onEvent(activity, "err_show_return_native_ad", "show:" + ex);
                                    }
                                }

                            } else {
                                ad.show();
                            }
                        }
                    }
                }
            }, 1200);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Any of these means an ad is on screen; no timestamp is recorded, so time spent inside an
        // ad does not count as time away.
        if (activity instanceof MVActivity || activity instanceof AudienceNetworkActivity
            || activity instanceof AdActivity || activity instanceof HomeAdActivity
            || activity instanceof FullNativeAdActivity) {
            adShowing = true;
        } else {
            // Reached for every other activity, including the excluded one, so ready becomes true
            // there even though no timestamp is recorded.
            adShowing = false;

            AppContext.getInstance().setReady(true);

            if (activity instanceof ACDataActivity) {
                return;
            }
            AppContext.getInstance().setStartTime(System.currentTimeMillis());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // VIP users get no return ad, so none is loaded for them either.
        if (!VpnData.isVipUser()) {
            loadReturnAd(activity);
        }
    }

    private void loadReturnAd(Activity context) {
        // With the VPN connected, the placement loads one ad source at a time, with the VPN state
        // passed in and checked.
        if (VpnAgent.getInstance().isConnected()) {
            new AdLoader.AdRequestBuilder(context)
                .setPlacementName("return_app")
                .setConcurrent(false)
                .setVpnConnected(true)
                .setLoadScene("go_to_background")
                .setCheckVpnStatus(true)
                .build().load();
            // If the first ad in the placement list is still not loaded, a second request limited
            // to the native_advanced_admob platform is issued.
            List<BaseAd> adList = AdLoader.getPlacementAdList("return_app");
            if (adList != null && !adList.isEmpty() && !adList.get(0).isLoaded()) {
                new AdLoader.AdRequestBuilder(context)
                    .setPlacementName("return_app")
                    .setIncludedPlatforms("native_advanced_admob")
                    .build().load();
            }

        } else {
            // Without the VPN, the same placement is loaded but that platform is excluded.
            new AdLoader.AdRequestBuilder(context)
                .setPlacementName("return_app")
                .setConcurrent(false)
                .setVpnConnected(false)
                .setExcludedPlatforms("native_advanced_admob")
                .setLoadScene("go_to_background")
                .build().load();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
