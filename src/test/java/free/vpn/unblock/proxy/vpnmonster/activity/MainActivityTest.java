/*
 * Tests MainActivity's VPN status screen against a local API server that lists two free servers,
 * US and DE, for a user who already gave consent. Most tests open the screen with
 * AppTestSupport.mainScreen, click its connect, refresh or choose-server views, and poll with
 * idleUntil until tv_vpn_status shows the expected string. The failed_times preference is seeded
 * before the screen opens because the failure text, the refresh action and the server counter seen
 * below depend on it. Some tests call onConnecting, onConnected and onDisconnected directly to
 * check the status text without a real session. tearDown stops the API server after every test.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.openvpn.OpenVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

import free.vpn.unblock.proxy.vpnmonster.AppTestSupport;
import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;
import free.vpn.unblock.proxy.vpnmonster.view.FlagImageSpan;
import free.vpn.unblock.proxy.vpnmonster.view.VpnStatusView;

import java.time.Duration;

import static free.vpn.unblock.proxy.vpnmonster.AppTestSupport.idleUntil;
import static free.vpn.unblock.proxy.vpnmonster.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Two countries are listed so DE can be chosen while US is connected.
        AppTestSupport.startApiServer("US:New York | 127.0.0.2 | 20 | free | udp:0", "DE | 127.0.0.4 | 30 | free | udp:0");
        AppTestSupport.consented();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopApiServer();
    }

    @Test
    public void theMainScreenShowsIdleAndNoNetworkWhenOffline() throws Exception {
        MainActivity main = AppTestSupport.mainScreen();
        // While online, a fresh screen starts with unconnected_text.
        assertEquals(main.getString(R.string.unconnected_text), text(main, R.id.tv_vpn_status));

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // Clearing the active network before a second screen is built makes that screen start
        // offline. The original NetworkInfo is kept so it can be restored afterwards.
        connectivity.setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.no_net), text(offline, R.id.tv_vpn_status));
        assertEquals(main.getString(R.string.no_net_operation_tip), text(offline, R.id.tv_refresh));

        // The strip opens the Wi-Fi settings; back online, the screen is idle again.
        offline.findViewById(R.id.tv_refresh).performClick();
        ShadowActivity.IntentForResult wifi = shadowOf(offline).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        connectivity.setActiveNetworkInfo(network);
        // The Wi-Fi settings result comes back canceled only after the network is restored. The
        // screen is expected to check again on that result and show idle.
        shadowOf(offline).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.unconnected_text), text(offline, R.id.tv_vpn_status));
    }

    @Test
    public void connectReachesConnectedAndTheConfirmDialogDisconnects() throws Exception {
        MainActivity main = AppTestSupport.mainScreen();

        main.findViewById(R.id.tv_connect_vpn).performClick();
        // The two waits check the order: first connecting_1, then a text that starts with
        // connected_text and may have more after it.
        idleUntil(() -> main.getString(R.string.connecting_1).equals(text(main, R.id.tv_vpn_status)));
        idleUntil(() -> text(main, R.id.tv_vpn_status).startsWith(main.getString(R.string.connected_text)));
        assertTrue(VpnAgent.getInstance().isConnected());
        // On this fresh state, one successful connect raises connect_success_times from 0 to 1.
        assertEquals(1, PrefsUtil.getInt2(main, "connect_success_times"));
        // The status notification opens the main screen.
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent tap = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        assertEquals(MainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

        main.findViewById(R.id.tv_connect_vpn).performClick();
        // Clicking connect while connected opens a confirm dialog fragment tagged disconnect
        // instead of disconnecting at once.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("disconnect") != null);
        View dialog = main.getSupportFragmentManager().findFragmentByTag("disconnect").getView();
        // with a disconnect ad its own button, else the plain one
        View disconnect = dialog.findViewById(R.id.view_disconnect_ad).isShown()
                ? dialog.findViewById(R.id.tv_disconnect) : dialog.findViewById(R.id.tv_no_ad_disconnect);
        disconnect.performClick();
        idleUntil(() -> main.getString(R.string.unconnected_text).equals(text(main, R.id.tv_vpn_status)));
        assertFalse(VpnAgent.getInstance().isConnected());
    }

    @Test
    public void afterFourFailuresConnectingCountsServersAndASuccessClearsTheFailures() throws Exception {
        // Four seeded failures make the connect show a server counter. The wait for a text ending
        // in 01 catches the first counted server, whose spanned text carries one FlagImageSpan.
        PrefsUtil.putInt2(RuntimeEnvironment.getApplication(), "failed_times", 4);
        MainActivity main = AppTestSupport.mainScreen();

        main.findViewById(R.id.tv_connect_vpn).performClick();
        idleUntil(() -> text(main, R.id.tv_vpn_status).endsWith("01"));
        Spanned connecting = (Spanned) ((TextView) main.findViewById(R.id.tv_vpn_status)).getText();
        assertEquals(1, connecting.getSpans(0, connecting.length(), FlagImageSpan.class).length);
        idleUntil(() -> text(main, R.id.tv_vpn_status).startsWith(main.getString(R.string.connected_text)));
        // The connect's success resets the stored failures to 0.
        assertEquals(0, PrefsUtil.getInt2(main, "failed_times"));
    }

    @Test
    public void aConnectOverDownServersCountsOneFailureAndTheThirdOffersTheRefresh() throws Exception {
        // With 2 failures stored, one more failed connect gives 3, which should show failed_3 and
        // turn tv_refresh into network_refresh.
        PrefsUtil.putInt2(RuntimeEnvironment.getApplication(), "failed_times", 2);
        MainActivity main = AppTestSupport.mainScreen();
        // The servers go down with the stand-in: the agent fails over from server to server until
        // the connect's progress run ends.
        AppTestSupport.stopApiServer();
        main.findViewById(R.id.tv_connect_vpn).performClick();
        // isReStartLoop is polled to know the failover has begun. The 40 s idle then moves the
        // looper's clock far enough for the failure to be counted.
        idleUntil(() -> VpnAgent.getInstance().isReStartLoop());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        assertEquals(3, PrefsUtil.getInt2(main, "failed_times"));
        assertEquals(main.getString(R.string.failed_3), text(main, R.id.tv_vpn_status));
        assertEquals(main.getString(R.string.network_refresh), text(main, R.id.tv_refresh));
    }

    @Test
    public void theRefreshFetchesAndPingsTheServersAgain() throws Exception {
        PrefsUtil.putInt2(RuntimeEnvironment.getApplication(), "failed_times", 3);
        MainActivity main = AppTestSupport.mainScreen();
        ((VpnStatusView) main.findViewById(R.id.view_vpn_status)).setVpnStatus(6);
        // The list is switched to a single FR server. The request counters are read before the
        // click, so the later wait sees only new server-list and ping requests.
        AppTestSupport.listServer("FR | 127.0.0.6 | 10 | free | udp:0");
        int lists = AppTestSupport.requests("/servers_list/");
        int pings = AppTestSupport.requests("/reports/ping/");

        main.findViewById(R.id.tv_refresh).performClick();
        idleUntil(() -> main.getString(R.string.unconnected_text).equals(text(main, R.id.tv_vpn_status)));
        idleUntil(() -> AppTestSupport.requests("/servers_list/") > lists && AppTestSupport.requests("/reports/ping/") > pings);
        // A recommended FR node shows that the refreshed list reached the agent.
        assertEquals("FR", VpnAgent.getRecommendedNode("FR", null, false).getFlag());
    }

    @Test
    public void cancelEndsAFailoverInThePauseBetweenTwoTries() throws Exception {
        PrefsUtil.putInt2(RuntimeEnvironment.getApplication(), "failed_times", 4);
        MainActivity main = AppTestSupport.mainScreen();
        AppTestSupport.stopApiServer();
        View button = main.findViewById(R.id.tv_connect_vpn);
        button.performClick();
        // From the fourth failure the next server is counted on screen, with its flag.
        idleUntil(() -> text(main, R.id.tv_vpn_status).endsWith("02") && button.getAlpha() == 1f
                && VpnAgent.getInstance().isConnecting() && OpenVpnService.getInstance() == null);
        Spanned connecting = (Spanned) ((TextView) main.findViewById(R.id.tv_vpn_status)).getText();
        assertEquals(1, connecting.getSpans(0, connecting.length(), FlagImageSpan.class).length);

        // This second click on the same button cancels. It comes while no OpenVPN service runs,
        // and 20 ms of looper time is enough for the idle text to appear.
        button.performClick();
        // within a frame of the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(main.getString(R.string.unconnected_text), text(main, R.id.tv_vpn_status));
        // No further try starts, and no progress run ends in a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // The 40 s idle shows that nothing later changes the result: no service starts, the text
        // stays idle and failed_times keeps its seeded 4.
        assertNull(OpenVpnService.getInstance());
        assertEquals(main.getString(R.string.unconnected_text), text(main, R.id.tv_vpn_status));
        assertEquals(4, PrefsUtil.getInt2(main, "failed_times"));
    }

    @Test
    public void aServerChosenWhileConnectedIsConnectedOnceTheOldSessionEnds() throws Exception {
        MainActivity main = AppTestSupport.mainScreen();
        main.findViewById(R.id.tv_connect_vpn).performClick();
        idleUntil(() -> text(main, R.id.tv_vpn_status).startsWith(main.getString(R.string.connected_text)));
        // The first connect uses the recommended US node, so choosing DE afterwards is a real
        // change of server.
        assertEquals("US", VpnAgent.getInstance().getCurrentNode().getFlag());

        main.findViewById(R.id.tv_choose_server).performClick();
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        // The server list is opened for a result with request code 102. The DE node is then handed
        // back in the select_node extra, as a pick from that list would be.
        assertEquals(102, list.requestCode);
        VpnNode germany = VpnAgent.getRecommendedNode("DE", null, false);
        assertEquals("DE", germany.getFlag());
        Intent chosen = new Intent().putExtra("select_node", germany);
        shadowOf(main).receiveResult(list.intent, Activity.RESULT_OK, chosen);

        // The old session ends and the next one starts while the screen's clock barely moves; then
        // the clock passes the end of the progress run that the connected screen finishes.
        for (long end = System.currentTimeMillis() + 60000; !VpnAgent.getInstance().isConnecting(); Thread.sleep(10)) {
            // Each step moves the looper 1 ms and sleeps 10 ms of real time, so background work
            // can end the old session while the screen's clock barely advances. The assert fails
            // the test after 60 s of real time.
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // 300 ms on the looper's clock lets the connected screen's progress run finish before the
        // wait for a DE connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(() -> VpnAgent.getInstance().isConnected() && "DE".equals(VpnAgent.getInstance().getCurrentNode().getFlag()));
    }

    @Test
    public void theSystemsVpnConsentIsAskedAndOkConnects() throws Exception {
        // An Intent returned from VpnService.prepare means the system's VPN consent is still
        // needed, so connect is expected to start it for a result instead of connecting.
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        MainActivity main = AppTestSupport.mainScreen();

        main.findViewById(R.id.tv_connect_vpn).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(consent, asked.intent);
        assertFalse(VpnAgent.getInstance().isConnected());

        // Prepare is reset to null, meaning consent is granted, before the OK result arrives, so
        // the retry after the result connects.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idleUntil(() -> VpnAgent.getInstance().isConnected());
    }

    @Test
    public void theDisconnectThatFollowsAFailureKeepsTheFailureShown() throws Exception {
        MainActivity main = AppTestSupport.mainScreen();
        VpnStatusView statusView = main.findViewById(R.id.view_vpn_status);
        VpnNode node = VpnAgent.getRecommendedNode("US", null, false);

        // The status view's own timeout: it counts the failure, shows it, then disconnects.
        main.onConnecting(node);
        // Writing failed_times 1 and status 6 between onConnecting and onDisconnected reproduces
        // the status view's own timeout, and onDisconnected then keeps failed_1 on screen.
        PrefsUtil.putInt2(main, "failed_times", 1);
        statusView.setVpnStatus(6);
        main.onDisconnected(node);
        assertEquals(main.getString(R.string.failed_1), text(main, R.id.tv_vpn_status));

        // Any other end of a session shows the idle screen.
        main.onConnecting(node);
        // Without those steps, the same pair of calls ends at unconnected_text.
        main.onDisconnected(node);
        assertEquals(main.getString(R.string.unconnected_text), text(main, R.id.tv_vpn_status));
    }

    @Test
    public void aDisconnectAfterASecondConnectingStatusCountsNoFailure() throws Exception {
        MainActivity main = AppTestSupport.mainScreen();
        VpnNode node = VpnAgent.getRecommendedNode("US", null, false);

        main.onConnecting(node);
        // Five seconds of frames pass between the two onConnecting calls, and 40 s pass after the
        // disconnect, which is long enough for a progress run to end. failed_times staying at 0
        // shows that nothing was counted.
        runFrames(Duration.ofSeconds(5));
        main.onConnecting(node);
        main.onDisconnected(node);
        runFrames(Duration.ofSeconds(40));

        assertEquals(0, PrefsUtil.getInt2(main, "failed_times"));
        assertEquals(main.getString(R.string.unconnected_text), text(main, R.id.tv_vpn_status));
    }

    /**
     * The progress runs move a frame at each step of the looper's clock.
     */
    private static void runFrames(Duration duration) {
        // A 16 ms step is about one frame at 60 per second. Integer division drops the remainder,
        // so 5 s gives 312 steps, or 4992 ms.
        for (long frame = 0; frame < duration.toMillis() / 16; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void theStatusTextShowsAgainAfterTheConnectedTextMadeWayForAFullAd() throws Exception {
        // The user rated the app, so the connection may bring a full-screen ad.
        PrefsUtil.putInt2(RuntimeEnvironment.getApplication(), "click_rate_count", 1);
        MainActivity main = AppTestSupport.mainScreen();
        View statusText = main.findViewById(R.id.tv_vpn_status);
        VpnNode node = VpnAgent.getRecommendedNode("US", null, false);

        // Two connected spans are tried, 3 s and 0.5 s, so the status text must come back whether
        // the disconnect comes after the connected state settles or soon after it. onConnected
        // hides tv_vpn_status each time, and onDisconnected shows it again with unconnected_text.
        for (Duration connected : new Duration[]{Duration.ofSeconds(3), Duration.ofMillis(500)}) {
            main.onConnecting(node);
            main.onConnected(node);
            assertEquals(View.INVISIBLE, statusText.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(connected);
            main.onDisconnected(node);
            assertEquals(View.VISIBLE, statusText.getVisibility());
            assertEquals(main.getString(R.string.unconnected_text), text(main, R.id.tv_vpn_status));
        }
    }

    @Test
    public void aFreeUserGetsTheVipGuideOnceAfterTheSplash() throws Exception {
        MainActivity main = AppTestSupport.mainScreen();
        idleUntil(() -> main.findViewById(R.id.layout_splash).getVisibility() == View.GONE);
        // The vip_guide fragment is awaited only after the splash layout is gone.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("vip_guide") != null);

        // A second main screen hides its splash without adding a vip_guide fragment, so the guide
        // is not shown to the same free user twice.
        MainActivity again = AppTestSupport.mainScreen();
        idleUntil(() -> again.findViewById(R.id.layout_splash).getVisibility() == View.GONE);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("vip_guide"));
        assertNotNull(main);
    }
}
