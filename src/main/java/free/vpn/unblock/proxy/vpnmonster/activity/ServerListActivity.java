/*
 * Lets the user pick a VPN server from two pager tabs, the fastest list on page 0 and the full
 * list on page 1, each a ListView inside one SwipeRefreshLayout. A pull-down or the empty view's
 * refresh button calls refreshServers. After a network check, that either asks the user to
 * disconnect first or starts a CheckServerThread. When ActivateStatusReceiver sees the
 * CHECK_FINISH step, it stops the spinner and refreshes both adapters. Taps go through
 * NodeClickListener, which sends locked VIP nodes to the purchase screen and otherwise finishes
 * with RESULT_OK and a "select_node" extra. The pager and list scroll listeners switch
 * pull-to-refresh on only when a pull can't be confused with another gesture.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.adapter.ServerListAdapter;
import free.vpn.unblock.proxy.vpnmonster.config.Flags;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;
import free.vpn.unblock.proxy.vpnmonster.util.ToastUtil;
import free.vpn.unblock.proxy.vpnmonster.util.VipConfigChecker;

import java.util.List;

public class ServerListActivity extends BaseActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewPager viewPager;
    private VpnAgent vpnAgent;
    /**
     * Created once in initViews and registered there; onDestroy unregisters it only when it is
     * non-null.
     */
    private ActivateStatusReceiver statusReceiver;
    /**
     * Both adapters stay null until the pager builds their page, so the receiver null-checks them
     * before refreshing.
     */
    private ServerListAdapter allAdapter;
    private ServerListAdapter fastestAdapter;
    /**
     * Only the scroll state is acted on; page selection and offsets are ignored.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // While a refresh is running, the enabled state is left untouched.
            if (swipeRefreshLayout.isRefreshing()) {
                return;
            }

            // Disabling pull-to-refresh during a horizontal page drag stops the swipe from also
            // starting a refresh; it is re-enabled once the pager settles or goes idle.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                if (swipeRefreshLayout.isEnabled()) {
                    swipeRefreshLayout.setEnabled(false);
                }
            } else if (!swipeRefreshLayout.isEnabled()) {
                swipeRefreshLayout.setEnabled(true);
            }
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_server_list;
    }

    @Override
    public void initViews() {
        swipeRefreshLayout = findViewById(R.id.layout_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers("pull_down");
            }
        });

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new ServerPagerAdapter());
        viewPager.addOnPageChangeListener(pageChangeListener);

        TabLayout tabLayout = findViewById(R.id.layout_tab);
        // The tab titles come from ServerPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(findViewById(R.id.view_pager));

        vpnAgent = VpnAgent.getInstance();
        if (statusReceiver == null) {
            statusReceiver = new ActivateStatusReceiver();
        }
        // Listens for the activate-status action so the CHECK_FINISH step can end the refresh
        // started by refreshServers.
        registerReceiver(statusReceiver, new IntentFilter(VpnHelper.getActivateStatusAction()));
    }

    @Override
    protected void onDestroy() {
        viewPager.removeOnPageChangeListener(pageChangeListener);
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        VipOrderVerifiedReceiver.unRegisterObserver(activityContext, vipVerifiedListener);
        super.onDestroy();
    }

    /**
     * Each call replaces the matching adapter field, so the field always refers to the adapter of
     * the most recently built page of that kind. The click listener gets the same instance, so a
     * tapped position resolves against the list actually shown.
     */
    private void setupListAdapter(ListView listView, boolean isSmartChoice) {
        if (isSmartChoice) {
            fastestAdapter = new ServerListAdapter(activityContext, true);
            listView.setOnItemClickListener(new NodeClickListener(fastestAdapter));
            listView.setAdapter(fastestAdapter);
        } else {
            allAdapter = new ServerListAdapter(activityContext, false);
            listView.setOnItemClickListener(new NodeClickListener(allAdapter));
            listView.setAdapter(allAdapter);
        }
    }

    /**
     * Stores the node's flag and area under "check_flag" and "check_area"; NodeClickListener calls
     * this only for nodes the user may use.
     */
    private void recordCheckedNode(VpnNode current) {
        PrefsUtil.putString2(activityContext, "check_flag", current.getFlag());
        PrefsUtil.putString2(activityContext, "check_area", current.getArea());
    }

    /**
     * source is the analytics label, either "pull_down" or "refresh_btn". With no network, the
     * spinner is stopped and a toast shown. If a check is already running, nothing new starts, and
     * the spinner waits for that check's CHECK_FINISH.
     */
    private void refreshServers(final String source) {
        if (!AppUtils.isNetworkConnected(activityContext)) {
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.showShortToast(this, R.string.error_tips_server_invalid);
            return;
        }

        if (vpnAgent.isConnected()) {
            confirmDisconnectAndRefresh(source);
        } else if (!CheckServerThread.isRunning()) {
            swipeRefreshLayout.setRefreshing(true);
            StatAgent.onEvent(activityContext, "server_refresh", "action", source);
            vpnAgent.reActivateUser();
            // The spinner set just above stays on until ActivateStatusReceiver receives
            // CHECK_FINISH.
            new CheckServerThread(ServerListActivity.this).enablePingServer(true).start();
        }
    }

    /**
     * Cancel only dismisses the dialog. The spinner is turned off right after showing the dialog,
     * because no refresh has started yet.
     */
    private void confirmDisconnectAndRefresh(final String source) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vpnAgent.disconnect();
                // The one-second delay gives the disconnect time to take effect before
                // refreshServers checks isConnected again; if the VPN is still connected, the
                // dialog appears again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshServers(source);
                    }
                }, 1000);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.disconnect_to_refresh);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.show();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the left, mirrored by the slide-out in onBackPressed.
        overridePendingTransition(R.anim.slide_in_left, R.anim.none);
        // Only non-VIP users get the VIP-verified observer, since only they can see the trial
        // banner.
        if (!VpnData.isVipUser()) {
            VipOrderVerifiedReceiver.registerObserver(activityContext, vipVerifiedListener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.slide_out_right);
    }

    /**
     * Builds each of the two pages in code and also handles clicks on the empty view's refresh
     * area and on the trial button.
     */
    private class ServerPagerAdapter extends PagerAdapter implements View.OnClickListener {

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout layout = new FrameLayout(activityContext);
            layout.setBackgroundColor(Color.WHITE);
            ListView listView = new ListView(activityContext);
            listView.setDividerHeight(0);
            View emptyView = getLayoutInflater().inflate(R.layout.layout_server_empty, null);
            emptyView.findViewById(R.id.layout_refresh).setOnClickListener(this);
            // The empty view sits under the list in the same FrameLayout, and setEmptyView lets
            // the ListView switch between the two as its adapter empties or fills.
            layout.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listView.setEmptyView(emptyView);
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The trial banner appears only on page 0, for non-VIP users. It also needs at least
            // one valid server, the trial to be allowed and the "show_vip_product_type" preference
            // to equal 1. BOTTOM gravity pins it under the list.
            if (!VpnData.isVipUser() && position == 0 && VpnData.validServers.size() != 0
                    && VipConfigChecker.isTrialAllowed(activityContext)
                    && 1 == PrefsUtil.getInt2(activityContext, "show_vip_product_type")) {
                View vipLayout = getLayoutInflater().inflate(R.layout.layout_vip_trial, null);
                vipLayout.findViewById(R.id.tv_vip_trial).setOnClickListener(this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                layout.addView(vipLayout, params);
            }

            if (position == 0) {
                setupListAdapter(listView, true);
            } else {
                setupListAdapter(listView, false);
            }

            // Pull-to-refresh is enabled only when the list is at its very top: first visible
            // position 0 and first child top 0. For example, after scrolling 10 px the first
            // child's top is -10, so pulling is disabled.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // An empty list has no child; returning early leaves the enabled state as it
                    // was.
                    if (view.getChildAt(0) == null) {
                        return;
                    }

                    if (swipeRefreshLayout.isRefreshing()) {
                        return;
                    }

                    boolean enable = view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0;
                    if (swipeRefreshLayout.isEnabled() != enable) {
                        swipeRefreshLayout.setEnabled(enable);
                    }
                }
            });
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page only if it is still attached to the container.
            if (object instanceof View) {
                View view = (View) object;
                if (container.indexOfChild(view) != -1) {
                    container.removeView(view);
                }
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.select_fastest_server);
            } else {
                return getString(R.string.text_free);
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.layout_refresh) {
                refreshServers("refresh_btn");
            } else if (id == R.id.tv_vip_trial) {
                // Starts a subscription purchase for the one-month trial SKU.
                String sku = "vpn_sub_1month_trial";
                BillingAgent.getInstance(ServerListActivity.this).initiatePurchaseFlow(sku, "subs");
            }
        }
    }

    private class ActivateStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a "step" extra reads as 0 and is ignored unless 0 equals
            // CHECK_FINISH.
            int keyStep = intent.getIntExtra("step", 0);
            if (keyStep == VpnAgent.CHECK_FINISH) {
                swipeRefreshLayout.setRefreshing(false);
                if (allAdapter != null) {
                    allAdapter.refresh();
                }

                if (fastestAdapter != null) {
                    fastestAdapter.refresh();
                }
            }
        }
    }

    /**
     * Keeps the adapter of the list it is attached to, so positions map to that list's nodes.
     */
    private class NodeClickListener implements AdapterView.OnItemClickListener {
        private ServerListAdapter adapter;

        NodeClickListener(ServerListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VpnNode node = adapter.getNode(position);
            // Only nodes the user may actually use are recorded: free nodes, or any node for a VIP
            // user.
            if (!node.isVip() || VpnData.isVipUser()) {
                recordCheckedNode(node);
            }
            // A non-VIP user tapping a VIP node opens the purchase screen, and this activity stays
            // open without setting a result.
            if (!VpnData.isVipUser() && node.isVip()) {
                startActivity(new Intent(activityContext, VipPurchaseActivity.class));
                return;
            }

            // A type-2 node returns AppUtils.getRecommendedNode rather than itself. Before that,
            // it flags a country change, sets Flags.staticChanging, and sets Flags.enabled to
            // whether the tapped node is free.
            if (node.getType() == 2) {
                StatAgent.onEvent(activityContext, "server_select_a_sever", "auto");
                vpnAgent.setChangeCountry(true);
                Flags.staticChanging = true;
                Flags.enabled = !node.isVip();

                Intent intent = new Intent();
                intent.putExtra("select_node", AppUtils.getRecommendedNode(activityContext));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                vpnAgent.setChangeCountry(false);
                if (!TextUtils.isEmpty(node.getFlag())) {
                    StatAgent.onEvent(activityContext, "server_select_a_sever", node.getFlag());
                }

                // A negative delay is treated as a full server: a toast is shown and nothing is
                // selected.
                if (node.getDelay() < 0) {
                    ToastUtil.showToast(activityContext, getString(R.string.notify_server_full));
                    return;
                }

                VpnNode currentNode = vpnAgent.getCurrentNode();
                // A node with an empty IP does nothing, and the activity stays open.
                if (!TextUtils.isEmpty(node.getIp())) {
                    // Tapping the country already connected does nothing, unless a type-2
                    // selection left Flags.staticChanging set.
                    if (vpnAgent.isConnected() && currentNode != null && node.getFlag().equals(currentNode.getFlag())
                            && !Flags.staticChanging) {
                        return;
                    }
                    // Clearing the flag here means a later tap on the same connected country is
                    // ignored again.
                    Flags.staticChanging = false;

                    Intent intent = new Intent();
                    // This branch is reached only after a type-2 selection. It rotates to another
                    // server of the connected country. With nodes A1, B1, A2 and current A1, the
                    // first loop picks A2. With current A2, no later A is found, so the fallback
                    // picks A1. If A1 is the country's only node, that is the current server
                    // again.
                    if (vpnAgent.isConnected() && currentNode != null && node.getFlag().equals(currentNode.getFlag())) {
                        List<VpnNode> nodes = vpnAgent.getVpnNodes();
                        VpnNode nextNode = null;
                        if (nodes != null && nodes.size() > 0) {
                            // take the next server of the same country after the current one
                            boolean foundCurrent = false;
                            for (VpnNode vpnNode : nodes) {
                                if (TextUtils.equals(vpnNode.getFlag(), currentNode.getFlag())) {
                                    if (foundCurrent) {
                                        nextNode = vpnNode;
                                        break;
                                    }

                                    if (TextUtils.equals(vpnNode.getIp(), currentNode.getIp())) {
                                        foundCurrent = true;
                                    }
                                }
                            }

                            // otherwise fall back to the first server of that country
                            if (nextNode == null) {
                                for (VpnNode vpnNode : nodes) {
                                    if (TextUtils.equals(vpnNode.getFlag(), currentNode.getFlag())) {
                                        nextNode = vpnNode;
                                        break;
                                    }
                                }
                            }
                        }

                        // If the node list is null or empty, nextNode stays null and the tapped
                        // node is returned instead.
                        if (nextNode != null) {
                            intent.putExtra("select_node", nextNode);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }
                    }
                    intent.putExtra("select_node", node);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * On a verified VIP order, hides the view with id layout_vip_trial if the activity has one.
     * INVISIBLE keeps its space, and a toast reports the refresh.
     */
    private VipOrderVerifiedReceiver.IVipOrderVerifiedListener vipVerifiedListener = new VipOrderVerifiedReceiver.IVipOrderVerifiedListener() {
        @Override
        public void onVipVerifySuccess() {
            if (findViewById(R.id.layout_vip_trial) != null) {
                findViewById(R.id.layout_vip_trial).setVisibility(View.INVISIBLE);
            }
            ToastUtil.showToast(activityContext, "Super Monster is refreshing servers");
        }
    };
}
