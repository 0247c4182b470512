/*
 * A RelativeLayout that makes up the main VPN screen: it turns the status codes given to
 * setVpnStatus into text, Lottie animations, a triangle pointer and a timed progress bar, and it
 * routes taps to connect, disconnect, menu, server list and VIP screens. Each status change goes
 * through updateStatus, which clears all pending stepHandler messages before one of the show
 * methods redraws the layout. While connecting, stepHandler cycles the status text every 5 s and
 * progressAnimator runs a fixed-length bar whose natural end counts a failure in the stored
 * failed_times counter. That counter picks the failure text, button and next animations. After a
 * connection, mainHandler swaps the status layout for a rate dialog or a native ad in
 * mainContainer.
 */
package free.vpn.unblock.proxy.vpnmonster.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.rate.RateClickListenerAdapter;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.activity.AppContext;
import free.vpn.unblock.proxy.vpnmonster.activity.MainActivity;
import free.vpn.unblock.proxy.vpnmonster.activity.MenuActivity;
import free.vpn.unblock.proxy.vpnmonster.activity.ServerListActivity;
import free.vpn.unblock.proxy.vpnmonster.activity.VipPurchaseActivity;
import free.vpn.unblock.proxy.vpnmonster.config.Flags;
import free.vpn.unblock.proxy.vpnmonster.listener.AnimationListenerAdapter;
import free.vpn.unblock.proxy.vpnmonster.splash.DisconnectDialog;
import free.vpn.unblock.proxy.vpnmonster.util.AdHelper;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.Logger;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;
import free.vpn.unblock.proxy.vpnmonster.util.ToastUtil;

import java.util.Locale;

/**
 * Every cast of context in this class to Activity, AppCompatActivity, FragmentActivity or
 * MainActivity requires the view to be inflated inside a MainActivity that is also an
 * AppCompatActivity.
 */
public class VpnStatusView extends RelativeLayout implements View.OnClickListener {
    private FrameLayout mainContainer;//main adView container
    private LinearLayout statusLayout;
    private TextView vpnStatusText;
    private TextView statusText;
    private LottieAnimationView vpnAnimView;
    private TextView connectButton;
    private ImageView menuIcon;
    private ImageView chooseServerIcon;
    private LottieAnimationView triangleAnimView;
    private ProgressBar connectingProgress;
    private FrameLayout refreshLayout;
    private FrameLayout buyVipLayout;
    private TextView connectingVipEntrance;
    /**
     * Created on the first refresh tap and set back to null when it unregisters itself on
     * CHECK_FINISH.
     */
    private ActivateStatusReceiver activateReceiver;
    private BaseNativeAd nativeAd;
    private NativeAdContainerView nativeAdContainer;
    /**
     * Cleared each time showNativeAd shows an ad and set by adClickListener, so it reports a click
     * on the ad shown last.
     */
    private boolean adClicked;
    /**
     * Last code passed to setVpnStatus; onClick reads it and stays silent for code 2, the
     * no-network status, when the controls are dimmed.
     */
    private int vpnStatus;
    /**
     * Server counter shown in the retry text: showServerConnecting counts it 1 to 10 and wraps,
     * and it goes back to 0 on a fresh connect, on unconnected and on connected.
     */
    private int serverIndex;

    /**
     * All six compositions load asynchronously and stay null until their asset is read, and
     * setLottieComp ignores null, so a change that comes too early keeps the old animation.
     */
    private LottieComposition connectedAnim;
    private LottieComposition unconnectedAnim;
    private LottieComposition noNetAnim;
    private LottieComposition connectingAnim;
    private LottieComposition failedAnim;
    /**
     * Holds connecting_1 for good, while connectingAnim is replaced by later stages;
     * showConnecting uses this one after an ad to start the sequence from its first stage.
     */
    private LottieComposition connecting1Anim;
    /**
     * Drives the post-connect flow: rate dialog, return to the status layout and native-ad
     * polling. It also runs the delayed first fade-in of the status text.
     */
    private Handler mainHandler;
    /**
     * Connecting text sequence: after message 2, each step posts the next one 5 s later, on Wi-Fi
     * as 3, 4, 7, 3 and otherwise as 3, 4, 5, 6, 3, until updateStatus or resetProgress clears the
     * queue.
     */
    private Handler stepHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Zero means this message changes no text; message 7 keeps the connecting_4 text for
            // another 5 s.
            int textRes = 0;
            // Message 8 zooms the status text in and, only if still connected when the zoom ends,
            // fades in statusText with the connected text over 1 s.
            if (message.what == ACTION_SHOW_AD_TEXT) {
                Animation scaleAnim = AppUtils.createZoomInAnimation();
                scaleAnim.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (vpnAgent.isConnected()) {
                            statusText.setVisibility(VISIBLE);
                            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1.0f);
                            fadeIn.setDuration(1000);
                            fadeIn.setFillAfter(true);
                            statusText.startAnimation(fadeIn);
                        }
                    }
                });
                vpnStatusText.startAnimation(scaleAnim);
                return false;
            }
            // Message 9 ends the ad text: vpnStatusText, hidden for it, shows the next status.
            if (message.what == ACTION_REMOVE_AD_TEXT) {
                vpnStatusText.setVisibility(VISIBLE);
                return false;
            }
            // Only showConnecting sends message 2, through a runnable posted 5 s after connecting
            // starts.
            switch (message.what) {
                case 2:
                    textRes = R.string.connecting_2;
                    stepHandler.sendEmptyMessageDelayed(3, 5000);
                    // Shows the stage already loaded and starts loading connecting_3.json in the
                    // background, so message 4 can later show that newer stage.
                    setLottieComp(connectingAnim);
                    loadConnectingAnimation(3);
                    break;
                case 3:
                    textRes = R.string.connecting_3;
                    stepHandler.sendEmptyMessageDelayed(4, 5000);
                    break;
                case 4:
                    textRes = R.string.connecting_4;
                    setLottieComp(connectingAnim);
                    // The branch picks the loop: a Wi-Fi connection goes to the silent step 7 and
                    // back to 3, and other networks go through the extra texts 5 and 6.
                    if (AppUtils.isWifiConnected(context)) {
                        stepHandler.sendEmptyMessageDelayed(7, 5000);

                    } else {
                        stepHandler.sendEmptyMessageDelayed(5, 5000);
                    }
                    break;
                case 5:
                    textRes = R.string.connecting_5;
                    stepHandler.sendEmptyMessageDelayed(6, 5000);
                    break;
                case 6:
                    textRes = R.string.connecting_6;
                    stepHandler.sendEmptyMessageDelayed(3, 5000);
                    break;
                case 7:
                    stepHandler.sendEmptyMessageDelayed(3, 5000);
                    break;
                default:
                    break;
            }
            // Text is set here, after the switch, so every case that sets textRes updates the
            // status text the same way.
            if (textRes != 0) {
                vpnStatusText.setText(context.getString(textRes));
            }
            return false;
        }
    });
    private Context context;
    private VpnAgent vpnAgent;

    // true when the previous status was "connecting"
    private boolean connectingState;
    /**
     * Always holds the latest progress run; resetProgress and showConnected remove its listeners
     * before cancel, because cancel also ends it and would fire connectEndListener.
     */
    private Animator progressAnimator;
    /**
     * These three values are the states setTriangleIndicator accepts; failure counts 1 and 2 and
     * the status code 1 in showLoadingSuccess are passed as the same numbers.
     */
    private final int unconnectedState = 1;
    private final int netErrorState = 2;
    private final int idleState = 0;

    /**
     * The first three codes are handled by mainHandler, and the two small codes by stepHandler
     * next to its connecting steps 2 to 7.
     */
    private static final int ACTION_CHECK_RATE = 101;
    private static final int ACTION_UPDATE_MAIN_UI = 102;
    private static final int ACTION_AD_SHOW = 103;
    private static final int ACTION_SHOW_AD_TEXT = 8;
    private static final int ACTION_REMOVE_AD_TEXT = 9;
    /**
     * Set only by showNoNetRefresh and cleared by hideRefresh; the refresh panel from
     * showRefreshButton is found through isShown instead.
     */
    private boolean refreshVisible = false;
    /**
     * True while showServerConnecting runs the per-server retry. It makes showConnecting keep
     * serverIndex and skip the dimming, and it makes connectEndListener do nothing.
     */
    private boolean retrying = false;
    RateDialogFragment rateFragment;

    public VpnStatusView(Context context) {
        this(context, null);
    }

    public VpnStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * mainHandler must exist before initViews, because initViews posts the delayed fade-in through
     * it; the compositions load last, so the views exist before any composition arrives.
     */
    public VpnStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case ACTION_CHECK_RATE:
                        showRateDialog(rateFragment);
                        // The automatic return to the status layout is scheduled only after more
                        // than five successful connections; before that the dialog stays until it
                        // is dismissed.
                        int successCount = PrefsUtil.getInt2(context, "connect_success_times");
                        if (successCount > 5) {
                            mainHandler.sendEmptyMessageDelayed(ACTION_UPDATE_MAIN_UI, 5000);
                        }
                        break;
                    case ACTION_UPDATE_MAIN_UI:
                        mainContainer.removeAllViews();
                        AppUtils.fadeOut(mainContainer);
                        AppUtils.fadeIn(statusLayout);
                        playMainAnimation();
                        break;
                    case ACTION_AD_SHOW:
                        // The ad is shown only to non-VIP users who are still connected when the 4
                        // s delay ends.
                        if (!VpnData.isVipUser() && vpnAgent.isConnected()) {
                            nativeAd = (BaseNativeAd) AdLoader.getAd(context, "connected_native");
                            if (nativeAd != null) {
                                showNativeAd();
                            } else {
                                // With no ad yet, polling repeats every 300 ms while AppContext
                                // reports it is not ready, and stops once it is ready.
                                if (!AppContext.getInstance().isReady()) {
                                    mainHandler.sendEmptyMessageDelayed(ACTION_AD_SHOW, 300);
                                }
                            }
                        }
                        break;
                    default:
                        handleMessage(message);
                }
                return false;
            }
        });
        this.context = context;
        initViews();
        loadLottieAnimations();
    }

    /**
     * Four load requests start here without waiting; their callbacks fill the fields later, in any
     * order.
     */
    private void loadLottieAnimations() {
        LottieComposition.Factory.fromAssetFileName(context, "no_net.json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                noNetAnim = composition;
            }
        });

        LottieComposition.Factory.fromAssetFileName(context, "unconnected.json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                unconnectedAnim = composition;
            }
        });

        LottieComposition.Factory.fromAssetFileName(context, "connected.json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                connectedAnim = composition;
            }
        });

        // Both fields start as connecting_1, so the first connect shows stage 1 even before
        // another stage is loaded.
        LottieComposition.Factory.fromAssetFileName(context, "connecting_1.json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                connecting1Anim = composition;
                connectingAnim = composition;
            }
        });

        // Preloads the first failure animation, so the first failure shown has a composition
        // ready.
        loadFailedAnimation(1);
    }

    /**
     * Index 4 and above fall back to 2, so only connecting_1 to connecting_3 are ever requested;
     * for example stage 3 from message 2 loads connecting_3.json.
     */
    private void loadConnectingAnimation(int index) {
        if (index >= 4) {
            index = 2;
        }
        LottieComposition.Factory.fromAssetFileName(context, "connecting_" + index + ".json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                connectingAnim = composition;
            }
        });
    }

    /**
     * Indexes above 4 are capped, so the fourth and every later failure share failed_4.json;
     * indexes below 1 pass through unchanged.
     */
    private void loadFailedAnimation(int index) {
        if (index > 4) {
            index = 4;
        }
        LottieComposition.Factory.fromAssetFileName(context, "failed_" + index + ".json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                failedAnim = composition;
            }
        });
    }

    /**
     * Inflates the layout into this view and wires every clickable child to onClick.
     */
    private void initViews() {
        vpnAgent = VpnAgent.getInstance();

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_vpn_status_view, this, true);
        mainContainer = findViewById(R.id.layout_container_main);
        statusLayout = findViewById(R.id.layout_vpn_status);
        vpnStatusText = findViewById(R.id.tv_vpn_status);
        // The status text appears with a 600 ms fade 1.2 s after creation, whatever status is
        // shown by then.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vpnStatusText.setVisibility(VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1.0f);
                fadeIn.setDuration(600);
                fadeIn.setFillAfter(true);
                vpnStatusText.startAnimation(fadeIn);
            }
        }, 1200);
        statusText = findViewById(R.id.tv_status_text);
        vpnAnimView = findViewById(R.id.anim_view_vpn_status);
        vpnAnimView.setOnClickListener(this);
        connectButton = findViewById(R.id.tv_connect_vpn);
        connectButton.setOnClickListener(this);
        menuIcon = findViewById(R.id.tv_menu);
        menuIcon.setOnClickListener(this);
        chooseServerIcon = findViewById(R.id.tv_choose_server);
        chooseServerIcon.setOnClickListener(this);
        connectingProgress = findViewById(R.id.progress_connecting);
        refreshLayout = findViewById(R.id.layout_refresh);
        buyVipLayout = findViewById(R.id.layout_buy_vip_entrance);
        buyVipLayout.setOnClickListener(this);
        connectingVipEntrance = findViewById(R.id.tv_connecting_vip_entrance);
        connectingVipEntrance.setOnClickListener(this);
        triangleAnimView = findViewById(R.id.view_triangle);
        // For VIP users the crown is hidden; for others it opens the menu, the same as the menu
        // icon in onClick.
        if (VpnData.isVipUser()) {
            findViewById(R.id.iv_vip_crown).setVisibility(GONE);
        } else {
            findViewById(R.id.iv_vip_crown).setOnClickListener(this);
        }
    }

    public void hideVipCrown() {
        findViewById(R.id.iv_vip_crown).setVisibility(GONE);
    }

    /**
     * Codes: 1 and 3 unconnected, 2 no network, 4 connected, 5 connecting, 6 failed; other codes
     * only clear the step queue.
     */
    private void updateStatus(int status) {
        // Message 9 is dropped below, so its end of the ad text comes first.
        if (stepHandler.hasMessages(ACTION_REMOVE_AD_TEXT)) {
            vpnStatusText.setVisibility(VISIBLE);
        }
        // Clearing every message and runnable stops the connecting text loop, the pending alpha
        // restore and any ad text steps of the previous status.
        stepHandler.removeCallbacksAndMessages(null);
        switch (status) {
            case 1:
                Logger.logInfo("tag", "unconnected");
                showUnconnected();
                break;
            case 2:
                Logger.logInfo("tag", "net error");
                showNoNet();
                break;
            case 3:
                Logger.logInfo("tag", "disconnected");
                showUnconnected();
                break;
            case 4:
                Logger.logInfo("tag", "connected");
                showConnected();
                break;
            case 5:
                Logger.logInfo("tag", "connecting");
                showConnecting();
                break;
            case 6:
                Logger.logInfo("tag", "failed");
                showFailed();
                break;
            default:
                break;
        }
    }

    /**
     * Points nothing out with the triangle, since the bottom panel now carries the Wi-Fi settings
     * prompt instead.
     */
    private void showNoNet() {
        vpnStatusText.setText(context.getString(R.string.no_net));
        connectButton.setText("");
        connectButton.setBackgroundResource(R.drawable.bg_btn_unconnect);
        switchAnimation(noNetAnim);
        setTriangleIndicator(idleState);
        connectingProgress.setVisibility(INVISIBLE);
        showNoNetRefresh();
        resetProgress();
    }

    /**
     * The counter read here has already been raised by connectEndListener for this failure, so the
     * first timed-out attempt reads 1.
     */
    private void showFailed() {
        if (viewChangedListener != null) {
            viewChangedListener.onViewChanged();
        }
        retrying = false;
        connectingProgress.setVisibility(INVISIBLE);
        resetProgress();
        // A count of 0 means failure was reported by a status code, not by a timed-out progress
        // bar; that case is only logged as an event.
        int failedTimes = PrefsUtil.getInt2(context, "failed_times");
        if (failedTimes == 0) {
            StatAgent.onEvent(context, "debug_failed_times_0");
        }
        int connectButtonRes;
        int bgRes = 0;
        int failedTextRes = 0;
        int triangleIndex = 0;
        // Worked cases: 1 gives failed_1 and a failed_1 button text; 2 points the triangle at the
        // server icon; 3 hides it and offers the refresh panel; 4 and above give failed_4 and its
        // button text; 0 or below gives the plain unconnected look.
        if (failedTimes < 4) {
            if (failedTimes == 3) {
                failedTextRes = R.string.failed_3;
                connectButtonRes = -1;
                bgRes = R.drawable.bg_btn_unconnect;
                showRefreshButton();
            } else if (failedTimes == 2) {
                triangleIndex = 2;
                failedTextRes = R.string.failed_2;
                connectButtonRes = -1;
                bgRes = R.drawable.bg_btn_unconnect;
            } else if (failedTimes == 1) {
                triangleIndex = 1;
                failedTextRes = R.string.failed_1;
                connectButtonRes = R.string.connect_btn_failed_1;
                bgRes = R.drawable.bg_connect_btn;
            } else {
                triangleIndex = 1;
                connectButtonRes = 0;
            }
        } else {
            triangleIndex = 1;
            failedTextRes = R.string.failed_4;
            connectButtonRes = R.string.connect_btn_failed_4;
            bgRes = R.drawable.bg_connect_btn;
        }
        // Triangle index 0 is idleState and hides it, 1 points at the connect button and 2 at the
        // server icon.
        setTriangleIndicator(triangleIndex);
        if (failedTextRes == 0) {
            failedTextRes = R.string.unconnected_text;
        }
        vpnStatusText.setText(context.getString(failedTextRes));
        // In the button resource, -1 means no text and 0 means the default ready_to_connect text;
        // bgRes 0 likewise means the unconnected background.
        if (connectButtonRes == -1) {
            connectButton.setText("");
        } else {
            if (connectButtonRes == 0) {
                connectButtonRes = R.string.ready_to_connect;
            }
            connectButton.setText(context.getString(connectButtonRes));
        }
        if (bgRes == 0) {
            bgRes = R.drawable.bg_btn_unconnect;
        }
        connectButton.setBackgroundResource(bgRes);
        connectButton.setAlpha(1f);
        menuIcon.setAlpha(1.0f);
        chooseServerIcon.setAlpha(1.0f);
        menuIcon.setEnabled(true);
        chooseServerIcon.setEnabled(true);
        // Shows the failure animation loaded during an earlier step, then loads the next one, so
        // failure n shows failed_n up to failed_4.
        switchAnimation(failedAnim);
        loadFailedAnimation(failedTimes + 1);
        // From the fourth failure on, the next connect starts from stage 2, as does the per-server
        // retry.
        if (failedTimes >= 4) {
            loadConnectingAnimation(2);
        } else {
            loadConnectingAnimation(1);
        }
    }

    /**
     * Hides the loader and success mark and turns the panel into a prompt that opens the system
     * Wi-Fi settings with request code 103.
     */
    private void showNoNetRefresh() {
        final SuccessView success = findViewById(R.id.view_loading_success);
        success.setVisibility(INVISIBLE);
        findViewById(R.id.loading_refresh).setVisibility(INVISIBLE);
        final TextView refreshTV = findViewById(R.id.tv_refresh);
        refreshTV.setText(context.getString(R.string.no_net_operation_tip));
        refreshTV.setVisibility(VISIBLE);
        Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
        refreshLayout.setVisibility(VISIBLE);
        refreshVisible = true;
        refreshLayout.startAnimation(inAnimation);
        refreshTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                ((Activity) context).startActivityForResult(settingIntent, 103);
            }
        });
    }

    /**
     * Shown on the third failure: a tap hides the text, shows a loader and dims and disables the
     * controls until the check finishes.
     */
    private void showRefreshButton() {
        final ContentLoadingProgressBar pb = findViewById(R.id.loading_refresh);
        final TextView refreshTV = findViewById(R.id.tv_refresh);
        final SuccessView success = findViewById(R.id.view_loading_success);
        Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
        refreshLayout.setVisibility(VISIBLE);
        refreshTV.setVisibility(VISIBLE);
        refreshTV.setText(context.getString(R.string.network_refresh));
        pb.setVisibility(INVISIBLE);
        success.setVisibility(INVISIBLE);
        refreshLayout.startAnimation(inAnimation);
        refreshTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshTV.setVisibility(INVISIBLE);
                pb.setVisibility(VISIBLE);
                connectButton.setAlpha(0.2f);
                menuIcon.setAlpha(0.2f);
                chooseServerIcon.setAlpha(0.2f);
                menuIcon.setEnabled(false);
                chooseServerIcon.setEnabled(false);
                // One receiver instance is reused across refresh taps.
                if (activateReceiver == null) {
                    activateReceiver = new ActivateStatusReceiver();
                }
                // Registered before the thread starts, so the thread's CHECK_FINISH broadcast
                // cannot arrive before the receiver is in place.
                context.registerReceiver(activateReceiver, new IntentFilter(VpnHelper.getActivateStatusAction()));
                CheckServerThread serverThread = new CheckServerThread(context);
                serverThread.enablePingServer(true).start();
            }
        });
    }

    /**
     * Reached only from ActivateStatusReceiver, once the server check reports CHECK_FINISH.
     */
    private void showLoadingSuccess() {
        ContentLoadingProgressBar pb = findViewById(R.id.loading_refresh);
        final SuccessView success = findViewById(R.id.view_loading_success);
        pb.setVisibility(INVISIBLE);
        success.setVisibility(VISIBLE);
        success.startSuccessAnimation();
        // After 1.2 s of the success mark, the panel slides out and the screen returns to
        // unconnected, which also restores the dimmed controls.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Animation outAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
                refreshLayout.setVisibility(INVISIBLE);
                // This calls updateStatus directly, so vpnStatus and connectingState keep their
                // previous values.
                updateStatus(unconnectedState);
                refreshLayout.startAnimation(outAnim);
            }
        }, 1200);
    }

    /**
     * The flag covers the Wi-Fi prompt even when the view is not shown; isShown covers the refresh
     * panel, which never sets the flag.
     */
    private void hideRefresh() {
        if (refreshVisible || refreshLayout.isShown()) {
            Animation refreshAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
            refreshLayout.setVisibility(INVISIBLE);
            refreshLayout.startAnimation(refreshAnim);
            refreshVisible = false;
        }
    }

    private void showConnecting() {
        // Ends the progress run of an earlier connecting status or server, whose end would count a
        // failure.
        resetProgress();
        mainContainer.removeAllViews();
        mainContainer.setVisibility(INVISIBLE);
        statusLayout.setVisibility(VISIBLE);
        // A fresh connect starts counting servers from 0; a retry keeps counting.
        if (!retrying) {
            serverIndex = 0;
        }
        setTriangleIndicator(idleState);
        hideRefresh();

        vpnStatusText.setText(context.getString(R.string.connecting_1));
        connectButton.setBackgroundResource(R.drawable.bg_btn_connecting);
        connectButton.setText("");

        // For a fresh connect, the connect button and server icon are dimmed for 5 s, and onClick
        // treats any alpha other than 1 as busy and only shows a toast.
        if (!retrying) {
            connectButton.setAlpha(0.2f);
            chooseServerIcon.setAlpha(0.2f);
            stepHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectButton.setAlpha(1.0f);
                    chooseServerIcon.setAlpha(1.0f);
                }
            }, 5000);
        } else {
            // updateStatus dropped a restore still pending, so a retry gives the controls back.
            connectButton.setAlpha(1.0f);
            chooseServerIcon.setAlpha(1.0f);
        }

        // More than three stored failures switch to the per-server retry text and its longer
        // progress timing instead of the staged text loop.
        int failedTimes = PrefsUtil.getInt2(context, "failed_times");
        if (failedTimes > 3) {
            showServerConnecting();
        } else {
            // After an ad, the flag resets and the sequence restarts with the fixed first stage.
            if (Flags.adShown) {
                switchAnimation(connecting1Anim);
                Flags.adShown = false;
            } else {
                switchAnimation(connectingAnim);
            }
            Rect rect = new Rect();
            connectButton.getGlobalVisibleRect(rect);
            menuIcon.getGlobalVisibleRect(rect);
            chooseServerIcon.getGlobalVisibleRect(rect);
            triangleAnimView.setVisibility(INVISIBLE);
            // Message 2 starts the 5 s text loop 5 s after connecting begins.
            stepHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stepHandler.sendEmptyMessage(2);
                }
            }, 5000);

            connectingProgress.setVisibility(VISIBLE);
            connectingProgress.setProgress(0);
            // The bar runs 0 to 240 in 1.5 s, then 240 to 600 over 18.5 s on Wi-Fi or 28.5 s
            // otherwise, so an attempt times out after 20 s or 30 s.
            progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress", 0, 10, 30, 70, 150, 240);
            progressAnimator.setDuration(1500);
            progressAnimator.removeAllListeners();
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress", 240, 600);
                    int duration = AppUtils.isWifiConnected(context) ? 18500 : 28500;
                    progressAnimator.setDuration(duration);
                    progressAnimator.removeAllListeners();
                    // Only the second run carries connectEndListener, so a failure is counted only
                    // when the whole bar finishes.
                    progressAnimator.addListener(connectEndListener);
                    progressAnimator.start();
                }
            });
            progressAnimator.start();
            loadConnectingAnimation(2);
        }
        // During connecting, the VIP purchase banner is hidden and non-VIP users see the smaller
        // VIP link instead.
        buyVipLayout.setVisibility(GONE);
        if (!VpnData.isVipUser()) {
            connectingVipEntrance.setVisibility(VISIBLE);
        }
    }

    /**
     * Runs the same two-part bar as showConnecting, but with longer totals of 25.5 s on Wi-Fi and
     * 35.5 s otherwise. Because retrying is set, its end counts no failure.
     */
    private void showServerConnecting() {
        // The animation switches only on entry, so repeated retries do not fade it out and back
        // in.
        if (!retrying) {
            switchAnimation(connectingAnim);
        }
        retrying = true;

        connectingProgress.setVisibility(VISIBLE);
        connectingProgress.setProgress(0);
        progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress", 0, 10, 30, 70, 150, 240);
        progressAnimator.setDuration(1500);
        progressAnimator.removeAllListeners();
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress", 240, 600);
                int duration = AppUtils.isWifiConnected(context) ? 24000 : 34000;
                progressAnimator.setDuration(duration);
                progressAnimator.removeAllListeners();
                progressAnimator.addListener(connectEndListener);
                progressAnimator.start();
            }
        });
        progressAnimator.start();

        VpnNode node = vpnAgent.getCurrentNode();
        // The counter is raised before use, so the first retry shows 01 and the eleventh shows 01
        // again.
        if (++serverIndex > 10) {
            serverIndex = 1;
        }
        // Two-digit padding with a fixed US locale shows ASCII digits: 1 becomes 01 and 10 stays
        // 10.
        SpannableString connectingText = buildConnectingText(node.getFlag(), node.getCountry(), String.format(Locale.US, "%02d", serverIndex));
        vpnStatusText.setText(connectingText);
    }

    /**
     * Resets every connecting and failure marker: server count, retry flag, refresh panel,
     * progress and the dimmed or disabled controls.
     */
    private void showUnconnected() {
        serverIndex = 0;
        hideRefresh();
        retrying = false;

        vpnStatusText.setText(context.getString(R.string.unconnected_text));
        statusText.clearAnimation();
        statusText.setVisibility(INVISIBLE);

        switchAnimation(unconnectedAnim);
        setTriangleIndicator(unconnectedState);

        menuIcon.setAlpha(1.0f);
        menuIcon.setEnabled(true);
        chooseServerIcon.setAlpha(1.0f);
        chooseServerIcon.setEnabled(true);

        connectButton.setText("");
        connectButton.setAlpha(1f);
        connectButton.setBackgroundResource(R.drawable.bg_btn_unconnect);

        connectingProgress.setVisibility(INVISIBLE);
        resetProgress();

        mainContainer.setVisibility(INVISIBLE);
        statusLayout.setVisibility(VISIBLE);
        // Preloads the connecting stage the next connect starts with: stage 2 after four or more
        // failures, otherwise stage 1.
        int failedTimes = PrefsUtil.getInt2(context, "failed_times");
        if (failedTimes >= 4) {
            loadConnectingAnimation(2);
        } else {
            loadConnectingAnimation(1);
        }
    }

    /**
     * Called through updateStatus before setVpnStatus updates connectingState, so connectingState
     * still tells whether the previous status was connecting.
     */
    private void showConnected() {
        // Only a fresh change from connecting with full ads allowed gets the staged text: the
        // status text is hidden and cleared, message 8 zooms it, and message 9 restores it after 2
        // s.
        if (AdHelper.isFullAdAllowed(context) && connectingState) {
            vpnStatusText.clearAnimation();
            vpnStatusText.setVisibility(View.INVISIBLE);
            vpnStatusText.setText("");
            stepHandler.sendEmptyMessage(ACTION_SHOW_AD_TEXT);
            stepHandler.sendEmptyMessageDelayed(ACTION_REMOVE_AD_TEXT, 2000);
            statusText.setText(buildConnectedText());
            statusText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            vpnStatusText.setText(buildConnectedText());
            vpnStatusText.setMovementMethod(LinkMovementMethod.getInstance());
            vpnStatusText.clearAnimation();
        }

        // Cleared before the final progress run below, so connectEndListener runs its full body
        // when that run ends.
        retrying = false;
        serverIndex = 0;
        // If connected.json has not finished loading, the asset is set by name instead of waiting
        // for the composition.
        if (connectedAnim == null) {
            setLottieJson("connected.json");
        } else {
            switchAnimation(connectedAnim);
        }

        triangleAnimView.setVisibility(INVISIBLE);
        chooseServerIcon.setAlpha(1f);

        connectButton.setText("");
        connectButton.setAlpha(1f);
        connectButton.setBackgroundResource(R.drawable.bg_btn_connected);

        connectingProgress.setVisibility(INVISIBLE);
        // A running bar is not dropped; its listeners are removed before cancel so that no failure
        // is counted, and it then fills to the maximum in 200 ms.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress", connectingProgress.getProgress(), connectingProgress.getMax());
            progressAnimator.setDuration(200);
            progressAnimator.removeAllListeners();
            progressAnimator.addListener(connectEndListener);
            progressAnimator.start();
        }

        mainContainer.setVisibility(INVISIBLE);
        statusLayout.setVisibility(VISIBLE);
        // Schedules the rate dialog or native ad, then preloads the first connecting and failure
        // stages for later attempts.
        checkRateDialog();
        loadConnectingAnimation(1);
        loadFailedAnimation(1);

        if (!VpnData.isVipUser()) {
            buyVipLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds the connected text with a second line that is bold, colored and clickable and opens
     * the page set in facebook_page_id.
     */
    private SpannableString buildConnectedText() {
        String like = context.getString(R.string.like_facebook);
        String originText = context.getString(R.string.connected_text) + "\n" + like;
        SpannableString ss = new SpannableString(originText);

        // The span covers the second line from the first match of that text to the end.
        int start = originText.indexOf(like);
        int end = originText.length();
        ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    context.startActivity(AppUtils.getFacebookIntent(context, context.getString(R.string.facebook_page_id)));
                } catch (Exception e) {
                    ToastUtil.showToast(context, "Start Facebook Error: " + e.getMessage());
                }
                // After a tap the link line is removed from statusText, leaving only the connected
                // text; a copy shown in vpnStatusText is left unchanged.
                statusText.setText(context.getString(R.string.connected_text));
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //set text color
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * The prompt is skipped once a star has been clicked (RateManager then gives none) and while
     * connect_success_times equals the value stored at the last star click. Otherwise the rate
     * dialog shows after 4 s; without one, a native ad is loaded and shown after 4 s.
     */
    private void checkRateDialog() {
        int successCount = PrefsUtil.getInt2(context, "connect_success_times");
        int clickRateCount = PrefsUtil.getInt2(context, "click_rate_count");
        boolean shouldShow = successCount != clickRateCount;

        rateFragment = RateManager.getRateFragment(context, "conn_succ");
        if (rateFragment != null && shouldShow) {
            mainHandler.sendEmptyMessageDelayed(ACTION_CHECK_RATE, 4 * 1000);
        } else {
            AdHelper.loadAd(context, "connected_native");
            mainHandler.sendEmptyMessageDelayed(ACTION_AD_SHOW, 4 * 1000);
        }
    }

    /**
     * Stores the current success count as the dialog's show count before checking whether it can
     * be shown.
     */
    private void showRateDialog(RateDialogFragment fragment) {
        int count = PrefsUtil.getInt2(context, "connect_success_times");
        PrefsUtil.putInt2(context, "show_rate_connected_count", count);
        // The dialog is added only when not already added and still connected; it then replaces
        // the status layout and stops the Lottie animations until dismissed.
        if (!fragment.isAdded() && vpnAgent.isConnected()) {
            try {
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().add(R.id.layout_container_main, fragment, "rate").commitAllowingStateLoss();
                mainContainer.removeAllViews();
                AppUtils.fadeIn(mainContainer);
                AppUtils.fadeOut(statusLayout);
                stopAnimations();
            } catch (Exception e) {
                StatAgent.onEvent(context, "debug_add_rate_exception");
            }
            fragment.setRateClickListener(new RateClickListenerAdapter() {
                @Override
                public void onFeedback() {
                    context.startActivity(new Intent(context, ACFeedbackActivity.class));
                }

                @Override
                public void onStarClick(int star) {
                    // A star click stores the count, so checkRateDialog skips the prompt from now
                    // on. It also cancels the automatic return to the status layout.
                    PrefsUtil.putInt2(context, "click_rate_count", count);
                    mainHandler.removeMessages(ACTION_UPDATE_MAIN_UI);
                }

                @Override
                public void onDismiss() {
                    mainContainer.removeAllViews();
                    AppUtils.fadeIn(statusLayout);
                    AppUtils.fadeOut(mainContainer);
                    playMainAnimation();
                }
            });
        }
    }

    /**
     * Rechecks the connection, since the ad may arrive after a disconnect.
     */
    private void showNativeAd() {
        if (vpnAgent.isConnected()) {
            mainContainer.removeAllViews();
            int layoutId = R.layout.layout_native_ad_view;
            // Ads with neither a bitmap nor an image URL use the layout without a cover.
            if (nativeAd.imageBitmap == null && TextUtils.isEmpty(nativeAd.imageUrl)) {
                layoutId = R.layout.layout_native_ad_view_no_cover;
            }
            nativeAd.unregisterView();
            if (nativeAdContainer == null) {
                nativeAdContainer = new NativeAdContainerView(context);
            }
            // An AdmobAdvancedNativeAd always uses its own container layout, whatever cover it
            // has.
            if (nativeAd instanceof AdmobAdvancedNativeAd) {
                layoutId = R.layout.layout_admob_container;
                nativeAdContainer.setAdLayout(layoutId);
            } else {
                nativeAdContainer.setAdLayout(layoutId);
            }
            adClicked = false;
            nativeAdContainer.setOnAdViewClick(adClickListener);
            mainContainer.addView(nativeAdContainer);
            nativeAdContainer.showAd("connected", nativeAd);
            AppUtils.fadeIn(mainContainer);
            AppUtils.fadeOut(statusLayout);
            stopAnimations();
        }
    }

    /**
     * Redraws the ad held in nativeAd into the existing container; before the first ad is shown
     * the container is null and nothing happens.
     */
    public void refreshNativeAdView() {
        if (nativeAdContainer != null) {
            nativeAdContainer.showAd("connected", nativeAd);
        }
    }

    /**
     * Asks the current ad to reload itself; nothing happens before an ad is fetched.
     */
    public void reloadNativeAd() {
        if (nativeAd != null) {
            nativeAd.reload();
        }
    }

    /**
     * Unlike the dismissal and timeout paths, this does not restart the main animation.
     */
    public void showStatusLayout() {
        mainContainer.removeAllViews();
        AppUtils.fadeIn(statusLayout);
        AppUtils.fadeOut(mainContainer);
    }

    public boolean isAdClicked() {
        return adClicked;
    }

    /**
     * Removing the listeners before cancel matters, because cancel ends the animator and would
     * otherwise run connectEndListener and count a failure.
     */
    private void resetProgress() {
        connectingProgress.setVisibility(INVISIBLE);
        stepHandler.removeCallbacksAndMessages(null);
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
    }

    /**
     * Waits for the server check started from the refresh panel and ignores every step except
     * CHECK_FINISH.
     */
    class ActivateStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int step = intent.getIntExtra("step", 0);
            if (step == VpnAgent.CHECK_FINISH) {
                showLoadingSuccess();//show success
                if (activateReceiver != null) {
                    context.unregisterReceiver(activateReceiver);
                    activateReceiver = null;
                }
            }
        }
    }

    /**
     * Loads the asset by name, fades the view in over 600 ms and plays it looped.
     */
    public void setLottieJson(String fileName) {
        vpnAnimView.setAnimation(fileName, LottieAnimationView.CacheStrategy.Weak);
        AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
        animation.setDuration(600);
        vpnAnimView.setVisibility(VISIBLE);
        vpnAnimView.startAnimation(animation);
        vpnAnimView.loop(true);
        playMainAnimation();
    }

    /**
     * Fades the animation out over 250 ms and, 250 ms later, fades it in with the new composition;
     * a null composition leaves the old one in place.
     */
    private void switchAnimation(final LottieComposition anim) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0f);
        animation.setDuration(250);
        vpnAnimView.setVisibility(INVISIBLE);
        vpnAnimView.startAnimation(animation);
        vpnAnimView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
                animation.setDuration(250);
                vpnAnimView.setVisibility(VISIBLE);
                vpnAnimView.startAnimation(animation);
                setLottieComp(anim);
            }
        }, 250);
    }

    /**
     * The indicator is always placed above the connect layout; for the idle state it is hidden and
     * its margins are reset.
     */
    private void setTriangleIndicator(int state) {
        int size = (int) context.getResources().getDimension(R.dimen.size_indicator_lottie_view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        if (state == idleState) {
            triangleAnimView.setVisibility(View.INVISIBLE);
            params.addRule(RelativeLayout.ABOVE, R.id.layout_connect);
            triangleAnimView.setLayoutParams(params);
            stopTriangleAnimation();
            return;
        }
        triangleAnimView.setVisibility(View.VISIBLE);
        playTriangleAnimation();
        Rect rect = new Rect();
        // Other states get no target rectangle, which leaves rect at zero so the margin step below
        // is skipped.
        if (state == unconnectedState) {
            connectButton.getGlobalVisibleRect(rect);
        } else if (state == netErrorState) {
            chooseServerIcon.getGlobalVisibleRect(rect);
        }

        // A rect with left 0 means the target has no visible area yet; for example, a button
        // centered at x 540 with a 60 px indicator gives a left margin of 510.
        if (rect.left != 0) {
            params.setMargins(rect.centerX() - triangleAnimView.getWidth() / 2, 0, 0, 0);
            params.addRule(RelativeLayout.ABOVE, R.id.layout_connect);
            triangleAnimView.setLayoutParams(params);
            triangleAnimView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The formatted connecting_auto text must contain the word flag; those four characters are
     * drawn as the flag image of the node's flag code.
     */
    private SpannableString buildConnectingText(String flag, String country, String index) {
        SpannableString ss = new SpannableString(context.getString(R.string.connecting_auto, country, index));
        FlagImageSpan span = new FlagImageSpan(context, AppUtils.getFlagDrawable(context, flag));
        int start = ss.toString().indexOf("flag");
        ss.setSpan(span, start, start + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * The animation plays only while the view is on screen, so a composition set while hidden
     * stays paused.
     */
    public void setLottieComp(LottieComposition composition) {
        if (composition != null) {
            vpnAnimView.setComposition(composition);
            if (isShown()) {
                playMainAnimation();
            }
        }
    }

    /**
     * Order matters: the status is drawn before connectingState changes, so showConnected can see
     * the previous status.
     */
    public void setVpnStatus(int status) {
        updateStatus(status);
        vpnStatus = status;
        connectingState = status == 5;
    }

    /**
     * Shows the flag of the chosen server on the server button.
     */
    public void setServerFlag(String flag) {
        chooseServerIcon.setImageDrawable(AppUtils.getFlagDrawable(context, flag));
    }

    /**
     * The source string only tags the connect and disconnect events; the animation tap reports
     * Monster and the connect button reports connect-button.
     */
    @Override
    public void onClick(View v) {
        String source = "";
        if (v.getId() == R.id.tv_menu || v.getId() == R.id.iv_vip_crown) {
            StatAgent.onEvent(context, "click_menu_btn", AppUtils.getCountryCode());
            Intent intent = new Intent(context, MenuActivity.class);
            context.startActivity(intent);
        } else if (v.getId() == R.id.tv_choose_server) {
            StatAgent.onEvent(context, "click_server_btn", AppUtils.getCountryCode());
            // A dimmed server icon means busy: the server list opens only at full alpha.
            if (chooseServerIcon.getAlpha() != 1.0f) {
                if (vpnStatus != 2) {
                    ToastUtil.showToast(context, context.getString(R.string.text_connecting));
                }
            } else {
                ((Activity) context).startActivityForResult(new Intent(context, ServerListActivity.class), 102);
            }
        } else if (v.getId() == R.id.anim_view_vpn_status) {
            // Tapping the animation acts only when neither connected nor connecting, and then only
            // when the connect button is at full alpha.
            if (vpnAgent.isConnected() || vpnAgent.isConnecting()) {
                return;
            }
            source = "Monster";
            if (connectButton.getAlpha() != 1.0f) {
                if (vpnStatus != 2) {
                    ToastUtil.showToast(context, context.getString(R.string.text_connecting));
                }
            } else {
                if (TextUtils.isEmpty(source)) {
                    source = "connect-button";
                }
                if (vpnAgent.isConnected() || vpnAgent.isConnecting()) {
                    VpnNode node = vpnAgent.getCurrentNode();
                    if (vpnAgent.isConnecting()) {
                        vpnAgent.sendStat("vpn_4_connect_cancel", "host", node == null ? "null" : node.getIp());
                    } else {
                        vpnAgent.sendStat("vpn_5_disconnect", "host", node == null ? "null" : node.getIp());
                    }
                    stepHandler.removeCallbacksAndMessages(null);
                    vpnAgent.disconnect();
                    StatAgent.onEvent(context, "disconnect_vpn", source);
                } else {
                    // The unconnected text is set before MainActivity.connect, which is expected
                    // to report status 5 back.
                    vpnStatusText.setText(context.getString(R.string.unconnected_text));
                    ((MainActivity) context).connect();
                    StatAgent.onEvent(context, "connect_vpn", source);
                }
            }
        } else if (v.getId() == R.id.tv_connect_vpn) {
            if (connectButton.getAlpha() != 1.0f) {
                if (vpnStatus != 2) {
                    ToastUtil.showToast(context, context.getString(R.string.text_connecting));
                }
            } else {
                if (TextUtils.isEmpty(source)) {
                    source = "connect-button";
                }
                // Connected: a confirmation dialog is shown, reusing any dialog already tagged
                // disconnect so only one is added.
                if (vpnAgent.isConnected()) {
                    DisconnectDialog fragment = (DisconnectDialog) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("disconnect");
                    if (fragment == null) {
                        fragment = new DisconnectDialog();
                    }
                    if (!fragment.isAdded()) {
                        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, "disconnect").commitAllowingStateLoss();
                    }
                } else if (vpnAgent.isConnecting()) {
                    // Connecting: the attempt is cancelled at once, and the step queue is cleared
                    // so no stale connecting text follows.
                    VpnNode node = vpnAgent.getCurrentNode();
                    vpnAgent.sendStat("vpn_4_connect_cancel", "host", node == null ? "null" : node.getIp());
                    stepHandler.removeCallbacksAndMessages(null);
                    vpnAgent.disconnect();
                    StatAgent.onEvent(context, "disconnect_vpn", source);
                } else {
                    vpnStatusText.setText(context.getString(R.string.unconnected_text));
                    ((MainActivity) context).connect();
                    StatAgent.onEvent(context, "connect_vpn", source);
                }
            }
        } else if (v.getId() == R.id.layout_buy_vip_entrance) {
            context.startActivity(new Intent(context, VipPurchaseActivity.class));
        } else if (v.getId() == R.id.tv_connecting_vip_entrance) {
            context.startActivity(new Intent(context, VipPurchaseActivity.class));
        }
    }

    /**
     * Starts both animations only when neither is running; if one is already playing, nothing is
     * started.
     */
    public void playAnimations() {
        if (!vpnAnimView.isAnimating() && !triangleAnimView.isAnimating()) {
            vpnAnimView.loop(true);
            triangleAnimView.loop(true);
            vpnAnimView.playAnimation();
            triangleAnimView.playAnimation();
            return;
        }
    }

    public void playTriangleAnimation() {
        triangleAnimView.loop(true);
        triangleAnimView.playAnimation();
    }

    public void playMainAnimation() {
        vpnAnimView.loop(true);
        vpnAnimView.playAnimation();
    }

    private void stopTriangleAnimation() {
        triangleAnimView.cancelAnimation();
    }

    /**
     * Called when an ad or the rate dialog covers the status layout.
     */
    public void stopAnimations() {
        vpnAnimView.cancelAnimation();
        stopTriangleAnimation();
    }

    /**
     * Told when a failure is shown, before the failure layout is drawn.
     */
    private OnViewChangedListener viewChangedListener;

    public void setOnViewChangedListener(OnViewChangedListener listener) {
        viewChangedListener = listener;
    }

    public interface OnViewChangedListener {
        void onViewChanged();
    }

    /**
     * Attached only to a final progress run; its end means the attempt's time ran out, or that
     * showConnected filled the bar.
     */
    private AnimatorListenerAdapter connectEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // While retrying is true the body is skipped, so no failure is counted and no failure
            // layout is drawn from here.
            if (!retrying) {
                // Not connected at the end of the bar is a timeout: the stored failure count goes
                // up by one before showFailed reads it, then the attempt is disconnected.
                if (!vpnAgent.isConnected()) {
                    int times = PrefsUtil.getInt2(context, "failed_times");
                    PrefsUtil.putInt2(context, "failed_times", times + 1);
                    showFailed();
                    vpnAgent.disconnect();
                    vpnAgent.sendStat("vpn_4_connect_fail", "host", vpnAgent.getCurrentNode().getIp());
                    vpnAgent.sendStat("vpn_4_connect_start", "host", vpnAgent.getCurrentNode().getIp());
                }
                // Whatever the outcome, the VIP banner comes back for non-VIP users, the
                // connecting VIP link hides and the progress state is cleared.
                if (!VpnData.isVipUser()) {
                    buyVipLayout.setVisibility(VISIBLE);
                }
                connectingVipEntrance.setVisibility(GONE);
                resetProgress();
            }
        }
    };

    /**
     * Marks that the ad currently shown was clicked, which isAdClicked reports.
     */
    NativeAdContainerView.OnAdViewClickListener adClickListener = new NativeAdContainerView.OnAdViewClickListener() {
        @Override
        public void onAdViewClick() {
            adClicked = true;
        }
    };
}
