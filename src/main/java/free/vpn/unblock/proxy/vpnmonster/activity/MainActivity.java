package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.VpnData;

import com.airbnb.lottie.LottieAnimationView;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.splash.SplashFragment;
import free.vpn.unblock.proxy.vpnmonster.splash.VipGuideFragment;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;
import free.vpn.unblock.proxy.vpnmonster.util.ToastUtil;
import free.vpn.unblock.proxy.vpnmonster.util.VipConfigChecker;
import free.vpn.unblock.proxy.vpnmonster.view.VpnStatusView;

/**
 * The main screen: the VPN status with its controls, and the splash over it on launch. The splash
 * shrinks into the app wall, which brings it back, or closes for good. VpnAgent's callbacks become
 * the status view's states.
 */
public class MainActivity extends BaseActivity implements VpnListener {
    /**
     * 102 (server list) and 103 (Wi-Fi settings) are VpnStatusView's requests.
     */
    private static final int REQUEST_VPN_AUTH = 101;

    private VpnStatusView statusView;
    private LottieAnimationView appWall;
    private View splashContainer;
    private SplashFragment splashFragment;
    /**
     * The server list's last choice. Null connects to the recommended node.
     */
    private VpnNode selectedNode;
    /**
     * Set when a new server is chosen while a session runs: the session stops first, and the
     * connect follows its end.
     */
    private boolean reconnect;
    /**
     * Set when the status view showed its failure, which then disconnects by itself. The
     * onDisconnected that follows must not replace the failure.
     */
    private boolean failedShown;
    private boolean vipOfferChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showBackButton = false;
        super.onCreate(savedInstanceState);
        VpnAgent agent = VpnAgent.getInstance();
        agent.addVpnListener(this);
        if (agent.isConnected()) {
            statusView.setVpnStatus(4);
        } else {
            statusView.setVpnStatus(AppUtils.isNetworkConnected(this) ? 1 : 2);
        }
        showServerFlag(agent.getCurrentNode());

        if (savedInstanceState == null) {
            splashFragment = new SplashFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.layout_splash, splashFragment).commit();
        } else {
            splashFragment = (SplashFragment) getSupportFragmentManager().findFragmentById(R.id.layout_splash);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {
        statusView = findViewById(R.id.view_vpn_status);
        statusView.setOnViewChangedListener(new VpnStatusView.OnViewChangedListener() {
            @Override
            public void onViewChanged() {
                failedShown = true;
            }
        });
        splashContainer = findViewById(R.id.layout_splash);
        appWall = findViewById(R.id.anim_app_wall);
        appWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The splash comes back only while it is shrunk, not after its final close.
                if (splashFragment != null && !splashFragment.isFinished()) {
                    splashContainer.setVisibility(View.VISIBLE);
                    splashFragment.showWithAnimation();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        VpnAgent.getInstance().removeVpnListener(this);
        super.onDestroy();
    }

    public void connect() {
        if (!AppUtils.isNetworkConnected(this)) {
            statusView.setVpnStatus(2);
            return;
        }
        VpnAgent.getInstance().connect(selectedNode != null ? selectedNode : AppUtils.getRecommendedNode(this));
    }

    /**
     * The centre of the app wall, in the splash container's coordinates (both fill the window).
     */
    public float getAppWallCenterX() {
        return appWall.getLeft() + appWall.getWidth() / 2f;
    }

    public float getAppWallCenterY() {
        return appWall.getTop() + appWall.getHeight() / 2f;
    }

    public void pauseAppWall() {
        appWall.pauseAnimation();
    }

    /**
     * The splash has shrunk or faded out: the main screen takes the touches again.
     */
    public void hideSplash() {
        splashContainer.setVisibility(View.GONE);
        appWall.resumeAnimation();
        showVipOffer();
    }

    public void removeSplash() {
        if (splashFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
            splashFragment = null;
        }
        appWall.setVisibility(View.GONE);
    }

    /**
     * Once the splash is gone, a free user gets the VIP trial guide once, else the price-off offer
     * while it runs.
     */
    private void showVipOffer() {
        if (vipOfferChecked || VpnData.isVipUser()) {
            return;
        }
        vipOfferChecked = true;
        if (VipConfigChecker.isGuideAllowed(this) && !PrefsUtil.getBoolean2(this, "show_vip_guide")) {
            new VipGuideFragment().show(getSupportFragmentManager(), "vip_guide");
        } else if (VipConfigChecker.isPriceOffActive(this)) {
            startActivity(new Intent(this, VipPriceOffActivity.class));
        }
    }

    private void showServerFlag(VpnNode node) {
        if (node == null) {
            node = selectedNode != null ? selectedNode : AppUtils.getRecommendedNode(this);
        }
        if (node != null) {
            statusView.setServerFlag(node.getFlag());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_AUTH) {
            if (resultCode == RESULT_OK) {
                connect();
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK && data != null) {
                selectedNode = (VpnNode) data.getSerializableExtra("select_node");
                showServerFlag(selectedNode);
                VpnAgent agent = VpnAgent.getInstance();
                if (agent.isConnected() || agent.isConnecting()) {
                    reconnect = true;
                    agent.disconnect();
                } else {
                    connect();
                }
            }
        } else if (requestCode == 103) {
            if (AppUtils.isNetworkConnected(this)) {
                statusView.setVpnStatus(1);
                VpnAgent.getInstance().prepare();
            }
        }
    }

    @Override
    public void onPrepared() {
        showServerFlag(VpnAgent.getInstance().getCurrentNode());
    }

    @Override
    public void onError(int code, String msg) {
        ToastUtil.showToast(this, msg);
        statusView.setVpnStatus(1);
    }

    @Override
    public void onAuth(Intent prepareIntent) {
        startActivityForResult(prepareIntent, REQUEST_VPN_AUTH);
    }

    @Override
    public void onConnecting(VpnNode node) {
        failedShown = false;
        statusView.setVpnStatus(5);
        statusView.setServerFlag(node.getFlag());
    }

    @Override
    public void onConnected(VpnNode node) {
        PrefsUtil.putInt2(this, "connect_success_times", PrefsUtil.getInt2(this, "connect_success_times") + 1);
        PrefsUtil.putInt2(this, "failed_times", 0);
        statusView.setVpnStatus(4);
        statusView.setServerFlag(node.getFlag());
    }

    @Override
    public void onDisconnected(VpnNode node) {
        // Either way the status view's progress run has ended here; left running, its end would
        // count the next session as failed and disconnect it.
        if (failedShown) {
            failedShown = false;
        } else {
            statusView.setVpnStatus(3);
        }
        if (reconnect) {
            reconnect = false;
            connect();
        }
    }

    @Override
    public void onTrafficUpdated(long sent, long recv) {
    }

    @Override
    public boolean tryNextPort(int port, String proto) {
        return true;
    }

    @Override
    public boolean tryNextNode(VpnNode node) {
        statusView.setServerFlag(node.getFlag());
        // A failover inside one connect keeps its progress run; only the retry display, used from
        // the fourth failure on, counts the next server.
        if (PrefsUtil.getInt2(this, "failed_times") > 3) {
            statusView.setVpnStatus(5);
        }
        return true;
    }
}
