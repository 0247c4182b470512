/*
 * Runs the splash screen shown inside MainActivity. A clipped logo is revealed first. For non-VIP
 * users a splash ad is then polled for and shown, with a flicker image sweeping across its
 * call-to-action, while a 3.2 second countdown bar runs; VIP users go straight to closing. All
 * timing goes through one Handler whose message codes chain the steps: 101 reveals the logo, 102
 * starts the countdown, 103 polls for an ad, 104 closes and 105 pauses the app wall. Closing has
 * two modes chosen by the finished flag: fade out and remove, or shrink toward the app wall and
 * only hide, so showWithAnimation can grow the view back and re-show the same ad. Each cast of
 * context assumes the host is MainActivity.
 */
package free.vpn.unblock.proxy.vpnmonster.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.native_ad.IconBitmapReadyListener;
import co.mellevel.lib.ad.native_ad.ImageBitmapReadyListener;
import co.mellevel.lib.rate.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.activity.MainActivity;
import free.vpn.unblock.proxy.vpnmonster.util.AdHelper;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFragment extends DialogFragment implements View.OnClickListener {

    private Context context;
    private View rootView;
    private ImageView closeButton;
    private ProgressBar countdownBar;

    private LinearLayout adLayout;
    private ImageView adCover;
    private ImageView adIcon;

    private TextView actionView;
    private ContentLoadingProgressBar redirectProgress;
    private ImageView flickerView;
    private ObjectAnimator countdownAnimator;
    private ObjectAnimator flickerAnimator;
    private FrameLayout adContainer;
    private ClipDrawable logoClip;
    /**
     * Set true by the ad's click listener and reset on each showAd; while true the countdown end
     * does not close the splash, and onStop closes it for good.
     */
    private boolean adClicked = false;
    /**
     * Set in onViewCreated; message 103 compares against it so a HomeNativeAd is held back until
     * the splash has been open more than 5000 ms.
     */
    long openTimeMillis;

    /**
     * The ad currently bound to the views; bitmap-ready callbacks compare against it so a late
     * bitmap from a replaced ad is dropped, and showWithAnimation re-shows it.
     */
    private BaseNativeAd nativeAd;
    /**
     * When true, animateClose fades the splash out and asks MainActivity to remove it; when false
     * it only shrinks and hides it. Set by the VIP path, by a countdown that ends with no ad, by
     * onStop after a click, by showWithAnimation and by onClick for the two ids it checks.
     */
    private boolean finished = false;

    public boolean isFinished() {
        return finished;
    }

    private android.support.v7.app.AlertDialog updateDialog;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // reveal the logo step by step
                case 101:
                    // Each step adds 240 to the level every 4 ms, so from 0 the level passes 10000
                    // (full reveal) on the 42nd step: 41 steps give 9840 and 42 give 10080, about
                    // 168 ms at the least.
                    if (logoClip.getLevel() >= 10000) {
                        // Non-VIP users get ad polling, the countdown and the app wall pause
                        // queued at once in that order; VIP users get no ad or countdown, only the
                        // fade-out close after 400 ms.
                        if (!VpnData.isVipUser()) {
                            handler.sendEmptyMessage(103);
                            handler.sendEmptyMessage(102);
                            handler.sendEmptyMessage(105);
                        } else {
                            handler.sendEmptyMessageDelayed(104, 400);
                        }
                    } else {
                        logoClip.setLevel(logoClip.getLevel() + 240);
                        handler.sendEmptyMessageDelayed(101, 4);
                    }
                    break;

                case 102:
                    startCountdown();
                    break;

                // poll for a splash ad while the fragment is visible
                case 103:
                    // VIP status is checked again on each poll; if the user is VIP by now, no
                    // further 103 is posted and polling ends.
                    if (VpnData.isVipUser()) {
                        return true;
                    }

                    try {
                        BaseAd ad = AdLoader.getAd(context, "splash", false);
                        // a home native ad is only taken once the splash has been open for 5 seconds
                        if (ad != null
                                && (!(ad instanceof HomeNativeAd) || System.currentTimeMillis() - openTimeMillis > 5000)) {
                            // An accepted ad that is not a BaseNativeAd is dropped, and the break
                            // still ends polling. startCountdown does nothing while the countdown
                            // from message 102 is still running.
                            if (ad instanceof BaseNativeAd) {
                                showAd((BaseNativeAd) ad);
                                startCountdown();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // A failure while fetching or showing is only counted as an event; polling
                        // carries on below.
                        StatAgent.onEvent(context, "splash_ad_show_exception");
                    }

                    // Retries every 300 ms only while the fragment is visible; the shrink path of
                    // animateClose also removes pending 103 messages.
                    if (isVisible()) {
                        handler.sendEmptyMessageDelayed(103, 300);
                    }
                    break;

                case 104:
                    // Only the VIP branch of 101 sends 104, so with finished set the fade-out path
                    // runs and the splash is removed.
                    finished = true;
                    animateClose(((MainActivity) context).getAppWallCenterX(),
                            ((MainActivity) context).getAppWallCenterY());
                    break;

                case 105:
                    ((MainActivity) context).pauseAppWall();
                    break;
            }
            return false;
        }
    });

    /**
     * Start time of the last close animation; the fade path needs more than 500 ms and the shrink
     * path more than 1000 ms since then, so repeated triggers inside that window start nothing
     * new.
     */
    private long lastAnimTime;

    /**
     * Set by showWithAnimation before re-showing the ad; showAd then moves adLayout back into the
     * container and sets adType to -1.
     */
    private boolean resumed = false;
    /**
     * 1: the flicker runs once
     * -1: the ad is shown again after the splash came back, the flicker repeats
     */
    private int adType;
    /**
     * Slides the flicker image from 0 to the action view's width minus its own, e.g. 300 px and 60
     * px give 0 to 240 px over 1200 ms. Widths are read when the run executes, 200 ms after showAd
     * posts it.
     */
    private Runnable flickerRunnable = new Runnable() {
        @Override
        public void run() {
            flickerAnimator = ObjectAnimator.ofFloat(flickerView, View.TRANSLATION_X,
                    0, actionView.getWidth() - flickerView.getWidth());
            flickerAnimator.setDuration(1200);
            flickerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    flickerView.setVisibility(View.INVISIBLE);
                    // With adType 1 the sweep runs once; otherwise it repeats one second after
                    // each end until cancelFlicker removes the listener and any pending run.
                    if (adType == 1) return;
                    handler.postDelayed(flickerRunnable, 1000);
                }
            });

            flickerView.setVisibility(View.VISIBLE);
            flickerAnimator.start();
        }
    };

    /**
     * Binds a native ad into adContainer by kind: a CT ad supplies its own view, an AdMob advanced
     * ad is drawn into one of two given layouts, and other ads fill the large or small stub layout
     * with title, description, action text, icon and cover. Called from polling and, with the same
     * ad, from showWithAnimation.
     */
    private void showAd(BaseNativeAd ad) {
        boolean isCtAd = ad instanceof CTNativeAd;
        // Going from a CT ad to another kind takes adLayout out of its current parent before it is
        // added back below.
        if (!isCtAd && (nativeAd != null && nativeAd instanceof CTNativeAd)) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }

        // The previous ad is unregistered so views registered for it stop reporting its clicks.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }

        // The large layout is chosen when the ad has a cover bitmap or cover URL, otherwise the
        // small one.
        int adLayoutId = R.id.layout_splash_ad_large;
        if (ad.imageBitmap == null && TextUtils.isEmpty(ad.imageUrl)) {
            adLayoutId = R.id.layout_splash_ad_small;
        }

        // A ViewStub leaves the tree once inflated, so later lookups return null and each stub
        // inflates at most once.
        ViewStub viewStub = rootView.findViewById(adLayoutId);
        if (viewStub != null) viewStub.inflate();

        // On a re-show, adLayout is detached from wherever it sits and put back into adContainer.
        if (resumed) {
            ViewGroup parent = (ViewGroup) adLayout.getParent();
            if (parent != null) {
                parent.removeView(adLayout);
            }
            adContainer.addView(adLayout);
        }

        // These lookups run after inflation because the views live in the stub layouts; an id
        // absent from the inflated layout leaves its field null, which the cover block checks.
        adCover = rootView.findViewById(R.id.iv_splash_ad_cover);
        adIcon = rootView.findViewById(R.id.iv_splash_ad_icon);
        FrameLayout choiceView = rootView.findViewById(R.id.choice_splash_fb);
        TextView tvAdTitle = rootView.findViewById(R.id.tv_splash_ad_title);
        TextView tvAdDesc = rootView.findViewById(R.id.tv_splash_ad_desc);

        actionView = rootView.findViewById(R.id.tv_splash_ad_action);
        redirectProgress = rootView.findViewById(R.id.loading_redirect_splash);
        flickerView = rootView.findViewById(R.id.flicker_iv);

        if (choiceView != null) {
            choiceView.removeAllViews();
        }

        // The CT ad's own view replaces everything in adContainer, and an empty ImageView with the
        // ct_ad_choice id goes into the choice slot.
        if (isCtAd) {
            CTAdvanceNative ctAdvanceNative = ((CTNativeAd) ad).getCtAdvanceNative();
            if (choiceView != null) {
                ImageView imageView = new ImageView(context);
                imageView.setId(R.id.ct_ad_choice);
                choiceView.addView(imageView);
            }
            adContainer.removeAllViews();
            ViewGroup parent = (ViewGroup) ctAdvanceNative.getParent();
            if (parent != null) {
                parent.removeView(ctAdvanceNative);
            }
            adContainer.addView(ctAdvanceNative);
        } else {
            if (choiceView != null && ad instanceof FbNativeAd) {
                NativeAd fbNativeAd = ((FbNativeAd) ad).getFbNativeAd();
                if (fbNativeAd != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, fbNativeAd, true);
                    choiceView.addView(adChoicesView);
                }
            }

            // adLayout is re-added only when it is not already a child, so a repeat call keeps the
            // existing view.
            if (adContainer.indexOfChild(adLayout) == -1) {
                adContainer.removeAllViews();
                adContainer.addView(adLayout);
            }
        }

        // A null tag marks a layout not yet shown: it fades in over 200 ms once, and the tag stays
        // set until the shrink close clears it after an ad click.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator layoutAnim = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0, 1);
            layoutAnim.setDuration(200);
            layoutAnim.start();
        }
        adContainer.setVisibility(View.VISIBLE);

        adClicked = false;
        // On click the sweep and any pending countdown start stop, the action view gives way to
        // the redirect spinner and the ad is unregistered; adClicked keeps the countdown end from
        // closing the splash.
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onClick() {
                super.onClick();
                cancelFlicker();
                flickerView.setVisibility(View.INVISIBLE);
                adClicked = true;
                ad.unregisterView();
                actionView.setVisibility(View.INVISIBLE);

                redirectProgress.setVisibility(View.VISIBLE);
                handler.removeMessages(102);
                handler.removeCallbacks(flickerRunnable);
            }
        });

        // AdMob advanced ads draw their own view into adContainer, so the action, progress and
        // flicker views are looked up again, 24 dp top padding is added, and the text, icon, cover
        // and registration steps below are skipped.
        if (ad instanceof AdmobAdvancedNativeAd) {
            adContainer.removeAllViews();
            ((AdmobAdvancedNativeAd) ad).displayAdView(adContainer, R.layout.layout_splash_admob_advanced_install,
                    R.layout.layout_splash_admob_advanced_content);
            actionView = rootView.findViewById(R.id.ad_call_to_action);
            redirectProgress = rootView.findViewById(R.id.progressForwarding);
            flickerView = rootView.findViewById(R.id.flicker_iv);

            adContainer.setPadding(0, AppUtils.dpToPx(context, 24), 0, 0);

            nativeAd = ad;
            adType = 1;
            if (resumed) {
                adType = -1;
            }
            handler.postDelayed(flickerRunnable, 200);
            return;
        }

        adLayout.setVisibility(View.VISIBLE);

        adIcon.setVisibility(View.VISIBLE);
        redirectProgress.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.VISIBLE);
        tvAdTitle.setText(ad.adTitle);
        tvAdDesc.setText(ad.adDescription);
        actionView.setText(ad.callAction);
        /*Icon*/
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            if (TextUtils.isEmpty(ad.imageUrl)) {
                Drawable adBitmapDrawable = toRoundedDrawable(ad.iconBitmap);
                adIcon.setImageDrawable(adBitmapDrawable);
            } else {
                adIcon.setImageBitmap(ad.iconBitmap);
                adIcon.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIcon.setImageResource(R.drawable.ic_ad_icon_default);
            adIcon.setBackgroundColor(Color.TRANSPARENT);
        } else {
            ad.setIconBitmapReadyListener(new IconBitmapReadyListener() {
                @Override
                public void iconBitmapReady(BaseNativeAd baseAd, Bitmap iconBitmap) {
                    // The callback does nothing when another ad has replaced this one by the time
                    // the bitmap arrives.
                    if (nativeAd != null && nativeAd == baseAd) {
                        if (TextUtils.isEmpty(ad.imageUrl)) {
                            Drawable adBitmapDrawable = toRoundedDrawable(ad.iconBitmap);
                            adIcon.setImageDrawable(adBitmapDrawable);
                        } else {
                            adIcon.setImageBitmap(ad.iconBitmap);
                            adIcon.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });
        }

        // Cover
        if (adCover != null) {
            adCover.setVisibility(View.VISIBLE);
            // A usable cover bitmap is shown directly, no URL gives the default image, and a URL
            // shows a loading image until the ready callback swaps the bitmap in for the current
            // ad.
            if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
                adCover.setImageBitmap(ad.imageBitmap);
            } else if (TextUtils.isEmpty(ad.imageUrl)) {
                adCover.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adCover.setImageResource(R.drawable.native_ad_load_image);
                ad.setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                    @Override
                    public void imageBitmapReady(BaseNativeAd baseAd, Bitmap imageBitmap) {
                        if (nativeAd != null && nativeAd == baseAd) {
                            adCover.setImageBitmap(imageBitmap);
                        }
                    }
                });
            }
        }

        // Facebook ads register only the call-to-action view for clicks; other ads register the
        // whole layout.
        if (ad instanceof FbNativeAd) {
            ad.registerViewForInteraction(actionView);
        } else {
            ad.registerViewForInteraction(adLayout);
        }

        nativeAd = ad;
        adType = 1;
        if (resumed) {
            adType = -1;
        }
        handler.postDelayed(flickerRunnable, 200);
    }

    /**
     * Wraps the bitmap in a circular RoundedBitmapDrawable; getResources needs the fragment to be
     * attached.
     */
    private Drawable toRoundedDrawable(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * With finished true and no fade in the last 500 ms, alpha goes to 0 over 240 ms and
     * MainActivity then hides and removes the splash. Otherwise ad polling stops and the view
     * shrinks toward the target point, which callers pass as the app wall centre.
     */
    public void animateClose(final float targetX, final float targetY) {
        if (finished) {
            if (rootView != null && System.currentTimeMillis() - lastAnimTime > 500) {
                lastAnimTime = System.currentTimeMillis();
                ((MainActivity) context).supportInvalidateOptionsMenu();
                rootView.animate().alpha(0).setDuration(240);
                ObjectAnimator ani = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1, 0);
                ani.setDuration(240);
                ani.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (context != null) {
                            ((MainActivity) context).hideSplash();
                            ((MainActivity) context).removeSplash();
                        }
                    }
                });
                ani.start();
                return;
            }
        }

        handler.removeMessages(103);
        if (rootView != null && System.currentTimeMillis() - lastAnimTime > 1000) {
            lastAnimTime = System.currentTimeMillis();
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 1, 0);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 1, 0);
            scaleX.setDuration(320);
            scaleY.setDuration(320);
            // Translation moves the view's centre onto the target: a 1080 px wide view with
            // targetX 900 gives 900 - 540 = 360. The half size uses integer division. Movement
            // starts 100 ms in and ends with the 320 ms scale.
            float moveToX = targetX - rootView.getWidth() / 2;
            ObjectAnimator translationX = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, 0, moveToX);
            float moveToY = targetY - rootView.getHeight() / 2;
            ObjectAnimator translationY = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, 0, moveToY);
            translationX.setDuration(220);
            translationY.setDuration(220);
            translationX.setStartDelay(100);
            translationY.setStartDelay(100);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1, 0.7f);
            alphaAnimator.setDuration(320);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is hidden, not removed, and the close button shown, so
                    // showWithAnimation can bring it back; after an ad click the tag is cleared so
                    // the ad layout fades in again on re-show.
                    super.onAnimationEnd(animation);
                    closeButton.setVisibility(View.VISIBLE);
                    rootView.setVisibility(View.INVISIBLE);
                    if (adClicked) {
                        adLayout.setTag(null);
                        adLayout.setVisibility(View.INVISIBLE);
                    }

                    if (context != null) {
                        ((MainActivity) context).hideSplash();
                    }
                }
            });
            animatorSet.playTogether(scaleX, scaleY, alphaAnimator, translationX, translationY);
            animatorSet.start();

            ((MainActivity) context).supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reverses the shrink: scale 0 to 1, alpha 0.7 to 1, and translation from where the shrink
     * left it back to 0. Setting finished makes the next close fade out and remove the splash, and
     * a held ad is shown again with a repeating sweep.
     */
    public void showWithAnimation() {
        if (rootView != null) {
            finished = true;
            rootView.setVisibility(View.VISIBLE);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 0, 1);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 0, 1);
            scaleX.setDuration(320);
            scaleY.setDuration(320);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0.7f, 1);
            alphaAnimator.setDuration(320);

            float startX = rootView.getTranslationX();
            ObjectAnimator translationX = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, startX, 0);
            float startY = rootView.getTranslationY();
            ObjectAnimator translationY = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, startY, 0);
            translationX.setDuration(220);
            translationY.setDuration(220);
            translationX.setStartDelay(100);
            translationY.setStartDelay(100);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY, alphaAnimator, translationX, translationY);
            animatorSet.start();
            if (nativeAd != null) {
                resumed = true;
                showAd(nativeAd);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The countdown's listeners are removed before cancel, since cancel would otherwise run
        // its end listener and start a second close.
        handler.removeMessages(102);
        if (countdownAnimator != null) {
            countdownAnimator.removeAllListeners();
            countdownAnimator.cancel();
        }

        // Only these two ids set finished; for any other id the close shrinks unless finished was
        // already true.
        if (v.getId() == R.id.countdown_progressbar || v.getId() == R.id.iv_close) {
            finished = true;
        }
        animateClose(((MainActivity) context).getAppWallCenterX(),
                ((MainActivity) context).getAppWallCenterY());
        countdownBar.setVisibility(View.INVISIBLE);
        cancelFlicker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Loading starts at creation so the polling of message 103 may find a splash ad ready.
        AdHelper.loadAd(context, "splash");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        if (AppUtils.isInPromoPeriod()) {
            rootView.setBackgroundResource(R.drawable.bg_splash_holiday);
        } else {
            rootView.setBackgroundResource(R.drawable.bg_splash);
        }
        return rootView;
    }

    /**
     * Does nothing while a previous countdown runs. ofInt with one value animates progress from
     * its current value to the bar's max over 3200 ms. At the end, unless the ad was clicked, the
     * splash closes; finished is forced true when no ad was shown, so that close fades out and
     * removes it.
     */
    private void startCountdown() {
        if (countdownAnimator != null && countdownAnimator.isRunning()) {
            return;
        }
        countdownBar.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        countdownAnimator = ObjectAnimator.ofInt(countdownBar, "progress", countdownBar.getMax())
                .setDuration(3200);
        countdownAnimator.start();
        countdownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!adClicked) {
                    if (nativeAd == null) {
                        finished = true;
                    }
                    animateClose(((MainActivity) context).getAppWallCenterX(),
                            ((MainActivity) context).getAppWallCenterY());
                    countdownBar.setVisibility(View.INVISIBLE);
                    cancelFlicker();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The open time is recorded before message 101 starts the chain, as the 5000 ms
        // HomeNativeAd rule measures from here.
        openTimeMillis = System.currentTimeMillis();
        initViews();

        handler.sendEmptyMessage(101);
    }

    private void initViews() {
        closeButton = rootView.findViewById(R.id.iv_close_splash);
        closeButton.setOnClickListener(this);

        countdownBar = rootView.findViewById(R.id.countdown_progressbar);
        countdownBar.setOnClickListener(this);
        adContainer = rootView.findViewById(R.id.layout_splash_ad_container);
        adLayout = rootView.findViewById(R.id.layout_splash_ad);
        // In the promo period the logo drawable is swapped and its view sized to 216 x 36 dp. The
        // background must be a ClipDrawable for the cast; level 0 hides it fully until message 101
        // raises it.
        View logoView = rootView.findViewById(R.id.clip_logo);
        if (AppUtils.isInPromoPeriod()) {
            logoView.setBackgroundResource(R.drawable.clip_splash_logo_holiday);
            ViewGroup.LayoutParams params = logoView.getLayoutParams();
            params.height = AppUtils.dpToPx(context, 36);
            params.width = AppUtils.dpToPx(context, 216);
            logoView.setLayoutParams(params);
        } else {
            logoView.setBackgroundResource(R.drawable.clip_splash_logo);
        }
        logoClip = (ClipDrawable) logoView.getBackground();
        logoClip.setLevel(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After an ad click the splash is closed on stop with the fade path and removed; the 0,0
        // target only matters if that path is throttled.
        if (adClicked) {
            finished = true;
            animateClose(0, 0);
        }

        checkUpdate();
    }

    /**
     * Reads the remote "app_config" JSON to decide on the update prompt. A prompt needs
     * update.enable true, isVersionAtLeast false for latest_version, at least interval_hour hours
     * since the last prompt and fewer than max_times prompts counted. optInt reads missing keys as
     * 0, so a missing max_times blocks every prompt.
     */
    private void checkUpdate() {
        if (!AppUtils.isNetworkConnected(context)) {
            return;
        }

        JSONObject jsonObject = FirebaseConfigManager.getOnlineJson("app_config");
        if (jsonObject == null) return;

        long lastShow = PrefsUtil.getLong2(context, "key_last_show_update_millis");
        boolean isToday = DateUtils.isToday(lastShow);
        // The count resets when the last prompt was not today; this runs before the enable check,
        // so it happens even when updates are off.
        if (!isToday) {
            PrefsUtil.putInt2(context, "show_update_times", 0);
        }

        JSONObject obj = jsonObject.optJSONObject("update");
        if (obj == null) {
            return;
        }

        boolean enable = obj.optBoolean("enable");
        int maxShowTimes = obj.optInt("max_times");
        int intervalHours = obj.optInt("interval_hour");
        int latestVersion = obj.optInt("latest_version");
        JSONArray array = obj.optJSONArray("desc");
        StringBuilder builder = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Items are numbered from 1: ["A","B"] becomes "1. A\n2. B\n".
                builder.append(i + 1)
                        .append(". ")
                        .append(array.optString(i))
                        .append("\n");
            }
        }

        String content = builder.toString();
        int showTimes = PrefsUtil.getInt2(context, "show_update_times");

        if (!enable) return;

        if (AppUtils.isVersionAtLeast(context, latestVersion)) return;

        // Whole hours since the last prompt minus interval_hour: 30 h ago with interval 24 gives 6
        // and continues; 20 h 59 m ago gives 20 - 24 = -4 and returns.
        long spaceTime = (System.currentTimeMillis() - lastShow) / 1000 / 60 / 60 - intervalHours;
        if (spaceTime < 0) return;

        if (showTimes >= maxShowTimes) return;

        showUpdateDialog(content);

        // The timestamp and count are stored only after the dialog is requested, so a check that
        // returns early changes nothing but the daily reset.
        PrefsUtil.putLong2(context, "key_last_show_update_millis", System.currentTimeMillis());
        PrefsUtil.putInt2(context, "show_update_times", showTimes + 1);
    }

    /**
     * The close button only dismisses; the confirm button logs update_click and passes the package
     * name to Util.viewAppInMarket before dismissing.
     */
    private void showUpdateDialog(String updateContent) {
        View updateView = LayoutInflater.from(context).inflate(R.layout.layout_update_dialog, null);
        TextView tvUpdateDesc = updateView.findViewById(R.id.tv_update_desc);
        tvUpdateDesc.setText(updateContent);

        updateDialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setView(updateView)
                .create();

        updateView.findViewById(R.id.iv_close_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != updateDialog && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });

        updateView.findViewById(R.id.tv_update_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatAgent.onEvent(context, "update_click");
                Util.viewAppInMarket(context, context.getPackageName());

                if (null != updateDialog && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });

        if (updateDialog != null && !updateDialog.isShowing()) {
            updateDialog.show();
            StatAgent.onEvent(context, "update_show");
        }
    }

    /**
     * Listeners are removed first, because cancel() fires onAnimationEnd, which would hide the
     * view and post another flicker run. A run already posted is removed too.
     */
    private void cancelFlicker() {
        handler.removeCallbacks(flickerRunnable);
        if (flickerAnimator != null) {
            flickerAnimator.removeAllListeners();
            flickerAnimator.cancel();
        }
    }
}
