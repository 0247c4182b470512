package free.vpn.unblock.proxy.vpnmonster.view;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.rate.RateDialogFragment;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.activity.AppContext;
import free.vpn.unblock.proxy.vpnmonster.activity.MainActivity;
import free.vpn.unblock.proxy.vpnmonster.util.AdHelper;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate prompt that VpnStatusView embeds after a connection, on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class RatePromptTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // As the privacy consent does, with this test's application.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        AppUtils.initApp(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * The session is up, as OpenVpnService keeps it, and the agent reports it to the main screen.
     */
    private void connected() {
        ReflectionHelpers.setStaticField(OpenVpnService.class, "vpnStatus", 8);
        activity.onConnected(new VpnNode("10.0.0.1", "US", "United States", "New York", false, 50, 90));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    /**
     * The session ends and the next connection comes up.
     */
    private void reconnected() {
        ReflectionHelpers.setStaticField(OpenVpnService.class, "vpnStatus", 0);
        activity.onDisconnected(new VpnNode("10.0.0.1", "US", "United States", "New York", false, 50, 90));
        connected();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(OpenVpnService.class, "vpnStatus", 0);
    }

    @Test
    public void afterAConnectionThePromptTakesTheStatusPlaceUntilItCloses() {
        connected();
        FragmentManager fragments = activity.getSupportFragmentManager();
        RateDialogFragment prompt = (RateDialogFragment) fragments.findFragmentByTag("rate");
        ViewGroup container = activity.findViewById(R.id.layout_container_main);
        View status = activity.findViewById(R.id.layout_vpn_status);
        assertSame(container, prompt.getView().getParent());
        assertEquals(View.INVISIBLE, status.getVisibility());
        assertFalse(AdHelper.isFullAdAllowed(activity));

        prompt.getView().findViewById(R.id.tv_rate_later).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertNull(fragments.findFragmentByTag("rate"));

        // Later leaves the prompt due: the next connection asks again.
        reconnected();
        assertSame(container, fragments.findFragmentByTag("rate").getView().getParent());
        assertFalse(AdHelper.isFullAdAllowed(activity));
    }

    @Test
    public void aLowStarAsksForFeedbackAndThePromptIsNotAskedAgain() {
        connected();
        RateDialogFragment prompt = (RateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate");

        ((ViewGroup) prompt.getView().findViewById(R.id.layout_rate_stars)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(ACFeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_vpn_status).getVisibility());
        assertTrue(AdHelper.isFullAdAllowed(activity));
        // The main screen comes back while the same session runs.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("rate"));

        // The next connection is not asked again: the connected native ad takes the status place.
        reconnected();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rate"));
        ViewGroup container = activity.findViewById(R.id.layout_container_main);
        assertTrue(container.getChildAt(0) instanceof NativeAdContainerView);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_vpn_status).getVisibility());
    }
}
