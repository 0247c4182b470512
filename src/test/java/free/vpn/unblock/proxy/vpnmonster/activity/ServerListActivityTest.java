/*
 * Tests the server list that the main screen opens for a result: choosing a server,
 * pull-to-refresh, and a refresh that is refused without a network or asked about while connected.
 * setUp serves three servers, with JP on the VIP page and US and DE on the free one. tap() finds a
 * row by its flag across the two pages of the ViewPager. Results are carried back by hand: the
 * list's result intent goes into the main screen through receiveResult, and the main screen then
 * connects. idleUntil waits for the connect, check and fetch steps, which do not finish at once.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import free.vpn.unblock.proxy.vpnmonster.AppTestSupport;
import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.adapter.ServerListAdapter;

import java.util.ArrayList;
import java.util.List;

import static free.vpn.unblock.proxy.vpnmonster.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApiServer("JP | 127.0.0.5 | 10 | vip | udp:0", "US:New York | 127.0.0.2 | 20 | free | udp:0",
                "DE | 127.0.0.4 | 30 | free | udp:0");
        AppTestSupport.consented();
        main = AppTestSupport.mainScreen();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopApiServer();
    }

    /**
     * The list the main screen opens for its result, as VpnStatusView starts it.
     */
    private ShadowActivity.IntentForResult openList() {
        // The request is read from the shadow instead of being launched. The caller builds
        // ServerListActivity from its intent and keeps the request for delivering the result.
        main.findViewById(R.id.tv_choose_server).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Taps the row of the page (0 VIP, 1 free) whose server has this flag.
     */
    private static void tap(ServerListActivity list, int page, String flag) throws Exception {
        ViewPager pager = list.findViewById(R.id.view_pager);
        pager.setCurrentItem(page);
        // Waiting for two children makes both pages searchable, whichever page is current.
        idleUntil(() -> pager.getChildCount() == 2);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page's ListView is its second child.
            ListView rows = (ListView) ((ViewGroup) pager.getChildAt(i)).getChildAt(1);
            ServerListAdapter adapter = (ServerListAdapter) rows.getAdapter();
            // Child order need not match page order, so a page is recognised by its adapter's
            // private vip field: page 0 needs true, page 1 false.
            if (ReflectionHelpers.<Boolean>getField(adapter, "vip") != (page == 0)) {
                continue;
            }
            // Positions are searched from 1. performItemClick needs a row view, so getView builds
            // one for the matched position, and the position doubles as the id.
            for (int position = 1; position < adapter.getCount(); position++) {
                if (flag.equals(adapter.getNode(position).getFlag())) {
                    rows.performItemClick(adapter.getView(position, null, rows), position, position);
                    return;
                }
            }
        }
        // Reached when neither page holds the flag, so a missing server fails the test instead of
        // tapping nothing.
        throw new AssertionError("no " + flag + " row on page " + page);
    }

    @Test
    public void aChosenServerGoesBackToTheMainScreenWhichConnectsToIt() throws Exception {
        ShadowActivity.IntentForResult opened = openList();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, opened.intent).setup().get();

        // A free user's tap on a VIP server opens the purchase screen.
        tap(list, 0, "JP");
        assertEquals(VipPurchaseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The list stays open, so the user can still pick a free server after the purchase screen.
        assertFalse(list.isFinishing());

        tap(list, 1, "DE");
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric does not pass results between activities itself. The list's result is handed
        // to main under the original request intent.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // The connection is not immediate, so the test waits before reading the current node.
        idleUntil(() -> VpnAgent.getInstance().isConnected());
        assertEquals("DE", VpnAgent.getInstance().getCurrentNode().getFlag());
    }

    @Test
    public void pullToRefreshChecksTheServersAgain() throws Exception {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, openList().intent).setup().get();
        SwipeRefreshLayout swipe = list.findViewById(R.id.layout_swipe_refresh);
        // FR is added only after the screen has opened. Finding it below proves that the refresh
        // fetched the list again.
        AppTestSupport.listServer("FR | 127.0.0.6 | 10 | free | udp:0");
        // Request counts before the pull. The wait below needs both counts to grow.
        int lists = AppTestSupport.requests("/servers_list/");
        int pings = AppTestSupport.requests("/reports/ping/");
        List<Integer> steps = new ArrayList<>();
        // Records every step code VpnActivateReceiver reports, so that CHECK_START can be looked
        // for afterwards.
        VpnActivateReceiver.regObserver(list, steps::add);

        // The listener is a private field of SwipeRefreshLayout. Calling it directly does what a
        // pull gesture would, without touch events.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertTrue(swipe.isRefreshing());
        // only the end of a server check (step 104) stops the spinner
        idleUntil(() -> !swipe.isRefreshing());
        assertTrue(VpnAgent.getInstance().isPrepared());
        assertTrue(steps.contains(VpnAgent.CHECK_START));
        // The list is fetched and pinged again, and the server listed since then can be chosen.
        idleUntil(() -> AppTestSupport.requests("/servers_list/") > lists && AppTestSupport.requests("/reports/ping/") > pings);
        tap(list, 1, "FR");
        assertTrue(list.isFinishing());
    }

    @Test
    public void aRefreshWaitsForANetworkAndForTheUserToDisconnect() throws Exception {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, openList().intent).setup().get();
        SwipeRefreshLayout swipe = list.findViewById(R.id.layout_swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The current network is kept so it can be restored for the connected half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull.onRefresh();
        // With no active network, the refresh stops at once with this toast and no spinner.
        assertEquals(list.getString(R.string.error_tips_server_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());

        // While connected, it asks before it disconnects.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.connect();
        idleUntil(() -> VpnAgent.getInstance().isConnected());
        pull.onRefresh();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.disconnect_to_refresh), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Until the user answers the dialog, no server check runs and the VPN stays connected.
        assertFalse(CheckServerThread.isRunning());
        assertTrue(VpnAgent.getInstance().isConnected());
    }
}
