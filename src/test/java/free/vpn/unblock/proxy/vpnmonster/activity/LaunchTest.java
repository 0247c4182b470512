/*
 * Tests where the launcher sends the user and how the privacy consent screen behaves on a first
 * run. GodActivity is built and its next started activity is read from its shadow:
 * AgreePrivacyActivity until the agree_privacy flag is stored, MainActivity after that. The
 * consent tests clear VpnAgent's static instance so they can check whether accepting creates it.
 * tearDown stops any API server a test started.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import free.vpn.unblock.proxy.vpnmonster.AppTestSupport;
import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's routing and the privacy consent of a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopApiServer();
    }

    /**
     * Takes the next started intent off the activity's shadow and returns its class name, or null
     * when nothing was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theLauncherOpensTheConsentUntilTheUserAgreedThenTheMainScreen() {
        Activity first = Robolectric.buildActivity(GodActivity.class).setup().get();
        assertEquals(AgreePrivacyActivity.class.getName(), next(first));
        assertTrue(first.isFinishing());

        // Storing agree_privacy as true, the flag that accepting sets, makes a new GodActivity
        // route to MainActivity and finish itself.
        PrefsUtil.putBoolean2(RuntimeEnvironment.getApplication(), "agree_privacy", true);
        Activity later = Robolectric.buildActivity(GodActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void acceptingTheConsentStartsTheAppAndOpensTheMainScreen() throws Exception {
        // An API server runs because accepting is expected to create the VpnAgent, and the test
        // ends by waiting until that agent reports prepared.
        AppTestSupport.startApiServer("US:New York | 127.0.0.2 | 20 | free | udp:0");
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        AgreePrivacyActivity consent = Robolectric.buildActivity(AgreePrivacyActivity.class).setup().get();

        consent.findViewById(R.id.tv_accept).performClick();
        assertTrue(PrefsUtil.getBoolean2(consent, "agree_privacy"));
        assertNotNull(VpnAgent.getInstance());
        assertEquals(MainActivity.class.getName(), next(consent));
        assertTrue(consent.isFinishing());
        AppTestSupport.idleUntil(() -> VpnAgent.getInstance().isPrepared());
    }

    @Test
    public void withoutConsentBackStaysAndCloseLeavesWithoutStartingTheApp() {
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        AgreePrivacyActivity consent = Robolectric.buildActivity(AgreePrivacyActivity.class).setup().get();

        // Back leaves the consent screen open. Only the close button finishes it, and then the
        // flag stays false, no agent exists and no activity was started.
        consent.onBackPressed();
        assertFalse(consent.isFinishing());

        consent.findViewById(R.id.iv_close).performClick();
        assertTrue(consent.isFinishing());
        assertFalse(PrefsUtil.getBoolean2(consent, "agree_privacy"));
        assertNull(VpnAgent.getInstance());
        assertNull(next(consent));
    }
}
