/*
 * Shows a native ad inside the VIP screen to non-VIP users, picking the ad placement by VPN
 * connection state, and falls back to the host activity's free-VIP item when no ad arrives.
 * onStart asks AdLoader once, and if nothing usable comes back it starts a runnable on the handler
 * that retries every 300 ms until 3 seconds have passed and then calls the host. A loaded ad is
 * drawn in a big-image layout or an icon-only layout and registered on the root view. Clicking
 * reloads the ad, records the scene with DuappsAdReceiver and, 5 seconds later, shows an overlay
 * tip if the Play Store is in front. onStop drops the ad, so every start loads one again.
 */
package co.mellevel.lib.vip.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.IconBitmapReadyListener;
import co.mellevel.lib.ad.native_ad.ImageBitmapReadyListener;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.activity.VipMainActivity;
import co.mellevel.lib.vip.receiver.DuappsAdReceiver;
import co.mellevel.lib.vip.utils.VipUtil;
import co.mellevel.lib.vip.view.InstallAdTipView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

public class VipAdFragment extends Fragment {
    private Context context;
    private BaseNativeAd baseNativeAd;
    /**
     * Built on the thread that constructs the fragment, whose looper runs every runnable posted
     * below; onDestroy removes all of them at once.
     */
    private Handler mHandler = new Handler();
    private View tryLayout;

    private LinearLayout bigAdLayout;
    private ImageView adPicIv, adIconIv;
    private TextView adNameTv, adDescTv, installTv;
    private FrameLayout adChoiceLayout;

    private ViewStub bigAdStub;
    private ViewStub emptyAdStub;

    private LinearLayout emptyAdLayout;
    private TextView emptyNameTv, emptyDescTv;
    private ImageView emptyAdIv;

    private ContentLoadingProgressBar progressBar;

    private View rootView;
    /**
     * Attached to each ad this fragment displays. A close redraws the current ad, and a click
     * starts the reload and tip sequence.
     */
    private BaseAdListener adListener = new AdListenerAdapter() {
        @Override
        public void onClose() {
            updateAdStatus();
        }

        @Override
        public void onClick() {
            try {
                // Unregistering comes before reload so the root view is no longer bound to the
                // clicked ad; any exception from the ad code is caught so the rest of the click
                // handling still runs.
                baseNativeAd.unregisterView();
                baseNativeAd.reload();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The spinner takes the install label's place until updateAdStatus swaps them back for
            // the next ad.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                installTv.setVisibility(View.INVISIBLE);
            }

            // The scene name matches the placement the ad was loaded from, chosen by the current
            // connection state.
            if (VpnAgent.getInstance().isConnected()) {
                DuappsAdReceiver.setShowScene("vpn_vip_connected", true);
            } else {
                DuappsAdReceiver.setShowScene("vpn_vip_disconnected", true);
            }

            // The tip check runs 5000 ms after the click, which gives time for the store app to
            // come to the front.
            mHandler.postDelayed(installAdTipRunnable, 5000);
        }
    };

    private Runnable installAdTipRunnable = new Runnable() {
        @Override
        public void run() {
            String packageName = VipUtil.getCurrentApp(getContext());
            // Only a foreground package equal to "com.android.vending", ignoring case, triggers
            // the tip; an empty or null name is skipped.
            if (!TextUtils.isEmpty(packageName) && packageName.equalsIgnoreCase("com.android.vending")) {
                showInstallAdTip();
            }
        }
    };

    /**
     * Set when polling starts in onStart and measured against by the 3-second limit in
     * updateAdRunnable.
     */
    private long adLoadStart;
    /**
     * Once true, onStart returns early, so this fragment instance stops trying to load ads after
     * falling back.
     */
    private boolean mTryFreeItemShowed;
    private Runnable updateAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing pending copies first keeps at most one poll queued at any time.
            mHandler.removeCallbacks(updateAdRunnable);
            // Example: with polling started at t = 0 and runs about 300 ms apart, the first run at
            // or after 3000 ms gives up and shows the free item.
            if (System.currentTimeMillis() - adLoadStart >= 3000) {
                ((VipMainActivity) context).showFreeVipItem();
                mTryFreeItemShowed = true;
                return;
            }

            BaseAd baseAd;
            if (VpnAgent.getInstance().isConnected()) {
                // Same placement choice as in onStart, made again on each poll since the
                // connection state may change while polling.
                baseAd = AdLoader.getAd(getContext(), "vpn_vip_connected", false, false);
            } else {
                baseAd = AdLoader.getAd(getContext(), "vpn_vip_disconnected", false, false);
            }

            // Only native ads are used here; HomeFullAd is excluded even though it passes the
            // BaseNativeAd check, and for anything else the poll is rescheduled in 300 ms.
            if (baseAd != null && baseAd instanceof BaseNativeAd && !(baseAd instanceof HomeFullAd)) {
                baseNativeAd = (BaseNativeAd) baseAd;
                baseNativeAd.setAdListener(adListener);
                updateAdStatus();
            } else {
                mHandler.postDelayed(updateAdRunnable, 300);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root element are not
        // applied.
        rootView = inflater.inflate(R.layout.layout_vip_ad, null);
        tryLayout = rootView.findViewById(R.id.vip_try_layout);
        installTv = rootView.findViewById(R.id.install_tv);
        progressBar = rootView.findViewById(R.id.progress_bar);

        // Both stubs inflate their layouts the first time they are made visible; the views inside
        // them are looked up only after that.
        bigAdStub = rootView.findViewById(R.id.stub_ad_big);
        emptyAdStub = rootView.findViewById(R.id.stub_ad_empty);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // VIP users, and instances that have already fallen back to the free item, skip ad loading
        // entirely.
        if (VpnData.isVipUser() || mTryFreeItemShowed) {
            return;
        }

        // The install label is reset and the try layout hidden until an ad is actually displayed.
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            installTv.setVisibility(View.VISIBLE);
        }
        tryLayout.setVisibility(View.GONE);
        BaseAd baseAd;
        if (VpnAgent.getInstance().isConnected()) {
            baseAd = AdLoader.getAd(getContext(), "vpn_vip_connected");
        } else {
            baseAd = AdLoader.getAd(getContext(), "vpn_vip_disconnected");
        }

        if (baseAd != null && baseAd instanceof BaseNativeAd && !(baseAd instanceof HomeFullAd)) {
            baseNativeAd = (BaseNativeAd) baseAd;
            baseNativeAd.setAdListener(adListener);
            updateAdStatus();
        }

        // Polling starts only when nothing was shown; since onStop clears baseNativeAd, this also
        // runs after a restart if the first lookup fails.
        if (baseNativeAd == null) {
            adLoadStart = System.currentTimeMillis();
            mHandler.post(updateAdRunnable);
        }
    }


    private void updateAdStatus() {
        // Polls and ad callbacks can arrive after the fragment is detached, and isAdded stops them
        // from touching its views.
        if (baseNativeAd == null || !isAdded()) {
            return;
        }

        adAnimator();
        tryLayout.setVisibility(View.VISIBLE);
        // The big layout is chosen when either a ready image bitmap or an image URL exists;
        // otherwise the icon-only layout is used.
        if (baseNativeAd.imageBitmap != null || !TextUtils.isEmpty(baseNativeAd.imageUrl)) {
            showBigImageAdView(baseNativeAd);
        } else {
            showEmptyAdView(baseNativeAd);
        }
        progressBar.setVisibility(View.INVISIBLE);
        installTv.setVisibility(View.VISIBLE);

        try {
            // Any earlier click listener on the root is removed before the ad registers the root
            // view; registration errors are caught and only logged.
            rootView.setOnClickListener(null);
            baseNativeAd.registerViewForInteraction(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showEmptyAdView(final BaseNativeAd ad) {
        // Only one of the two stubs is visible at a time, so switching between layouts hides the
        // other.
        bigAdStub.setVisibility(View.GONE);
        emptyAdStub.setVisibility(View.VISIBLE);

        // The views are looked up once, after the stub's first inflation, and reused on later
        // calls.
        if (emptyAdLayout == null) {
            emptyAdLayout = rootView.findViewById(R.id.empty_ad_layout);
            emptyAdIv = rootView.findViewById(R.id.empty_ad_ic_iv);
            emptyNameTv = rootView.findViewById(R.id.empty_ad_name_tv);
            emptyDescTv = rootView.findViewById(R.id.empty_ad_app_desc_tv);
        }

        emptyNameTv.setText(baseNativeAd.adTitle);
        emptyDescTv.setText(baseNativeAd.adDescription);
        // The icon uses a ready bitmap if there is one, a placeholder if there is no URL, and
        // otherwise a listener that fills it in once the download finishes.
        if (ad.iconBitmap != null) {
            emptyAdIv.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            emptyAdIv.setImageResource(R.drawable.ad_load_icon);
        } else {
            ad.setIconBitmapReadyListener(new IconBitmapReadyListener() {
                @Override
                public void iconBitmapReady(BaseNativeAd baseAd, Bitmap iconBitmap) {
                    emptyAdIv.setImageBitmap(iconBitmap);
                }
            });
        }
    }

    public void showBigImageAdView(final BaseNativeAd ad) {
        bigAdStub.setVisibility(View.VISIBLE);
        emptyAdStub.setVisibility(View.GONE);

        if (bigAdLayout == null) {
            bigAdLayout = rootView.findViewById(R.id.big_ad_layout);
            adPicIv = rootView.findViewById(R.id.ad_pic_iv);
            adIconIv = rootView.findViewById(R.id.ad_icon_iv);
            adNameTv = rootView.findViewById(R.id.ad_name_tv);
            adDescTv = rootView.findViewById(R.id.ad_desc_tv);
            adChoiceLayout = rootView.findViewById(R.id.adChoiceLayout);
        }

        // Only Facebook-backed ads get the AdChoices view, built from the underlying Facebook ad
        // object when it is present.
        if (ad instanceof FbNativeAd) {
            NativeAd fbAd = ((FbNativeAd) ad).getFbNativeAd();
            if (fbAd != null) {
                adChoiceLayout.addView(new AdChoicesView(context.getApplicationContext(), fbAd, true));
            }
        }

        adNameTv.setText(ad.adTitle);
        adDescTv.setText(ad.adDescription);
        if (ad.iconBitmap != null) {
            adIconIv.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconIv.setImageResource(R.drawable.ad_load_icon);
        } else {
            ad.setIconBitmapReadyListener(new IconBitmapReadyListener() {
                @Override
                public void iconBitmapReady(BaseNativeAd ad, Bitmap bitmap) {
                    adIconIv.setImageBitmap(bitmap);
                }
            });
        }

        // The main picture follows the same three-way choice, with a default image when there is
        // no URL.
        if (ad.imageBitmap != null) {
            adPicIv.setImageBitmap(ad.imageBitmap);
        } else if (TextUtils.isEmpty(ad.imageUrl)) {
            adPicIv.setImageResource(R.drawable.native_ad_default_image);
        } else {
            ad.setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                @Override
                public void imageBitmapReady(BaseNativeAd ad, Bitmap bitmap) {
                    adPicIv.setImageBitmap(bitmap);
                }
            });
        }
    }

    public void adAnimator() {
        // Every display grows the whole root view vertically from zero to full height over 400 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "scaleY", 0f, 1f);
        animator.setDuration(400);
        animator.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering and clearing the ad makes the next onStart load a fresh one, and keeps the
        // listener from acting on the old ad.
        if (baseNativeAd != null) {
            baseNativeAd.unregisterView();
            baseNativeAd = null;
        }
    }

    public void hideView(boolean isHideAd) {
        if (isHideAd) {
            // This hides or shows the whole fragment view, including the ad and the try layout.
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    private void showInstallAdTip() {
        Context context = getContext();
        // The tip runs 5 seconds after a click, so the fragment may already be detached and have
        // no context by then.
        if (context == null) {
            return;
        }

        // The overlay is shown only when SYSTEM_ALERT_WINDOW is granted, which from Android 6.0 on
        // is the user's "draw over other apps" setting. Otherwise nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context)
                : ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
            // The overlay is built from the application context, so it is not tied to this
            // activity.
            InstallAdTipView installAdTipView = InstallAdTipView.getInstance(context.getApplicationContext());
            installAdTipView.addToScreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback on this handler, including the polling
        // runnable and the tip runnable.
        mHandler.removeCallbacksAndMessages(null);
    }
}
