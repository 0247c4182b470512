/*
 * Checks how the stored connection count and star-click count decide, for the "conn_succ" scene,
 * between returning the rate fragment and allowing the full ad, while the forced "menu" fragment
 * stays available.
 */
package co.mellevel.lib.rate;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {

    @Test
    public void thePromptIsDueAfterEachConnectionUntilAStarThenTheFullAdInstead() {
        Context context = RuntimeEnvironment.getApplication();
        // With no star click stored, connection counts 1 to 3 each keep the prompt due and hold
        // the full ad back.
        for (int connections = 1; connections <= 3; connections++) {
            PrefsUtil.putInt2(context, "connect_success_times", connections);
            assertNotNull(RateManager.getRateFragment(context, "conn_succ"));
            assertFalse(RateManager.allowFullAd(context, "conn_succ"));
        }

        // A star at the third connection, then a fourth connection.
        PrefsUtil.putInt2(context, "click_rate_count", 3);
        // With click_rate_count 3 and connections at 4, no fragment is returned and the full ad is
        // allowed, yet forceGetRateFragment still returns one.
        PrefsUtil.putInt2(context, "connect_success_times", 4);
        assertNull(RateManager.getRateFragment(context, "conn_succ"));
        assertTrue(RateManager.allowFullAd(context, "conn_succ"));
        assertNotNull(RateManager.forceGetRateFragment(context, "menu"));
    }
}
