/*
 * Tests the return-to-app ad that AdLifecycleCallbacks shows when the app comes back from the
 * background. Each test resets the ad state, clears the callbacks' static instance, installs the
 * app signature and initializes the app. It then drives one plain Activity through pause, stop,
 * start and resume with Robolectric's controller. awayAndBack backdates the app's start time by 31
 * s before resuming, then runs the main looper for 1.3 s so a delayed show can happen before the
 * asserts.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.host.AppSignature;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.utils.VpnData;

import com.google.android.gms.ads.AdActivity;

import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AdLifecycleCallbacksTest {
    private ActivityController<Activity> screen;

    /**
     * The app started after consent, with a screen in front.
     */
    @Before
    public void setUp() throws Exception {
        AdTestSupport.freshStart();
        // Clearing the static instance field by reflection leaves no instance from an earlier test
        // in the same JVM.
        Field instance = AdLifecycleCallbacks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSignature.install(RuntimeEnvironment.getApplication());
        AppUtils.initApp(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Sends the app to the background for more than 30 s and brings it back.
     */
    private void awayAndBack() {
        screen.pause().stop();
        // The start time is backdated while the screen is stopped, before start().resume() brings
        // it back.
        AppContext.getInstance().setStartTime(System.currentTimeMillis() - 31000);
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    @Test
    public void aFreeUserBackAfterHalfAMinuteGetsTheReturnAd() throws Exception {
        screen.pause().stop();
        // The screen waits stopped until a return_app ad is cached, so the later show does not
        // depend on load timing.
        idleUntil(() -> AdLoader.getAd(screen.get(), "return_app", false, false) != null);
        screen.start().resume();
        awayAndBack();

        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aVipUserGetsNoReturnAdAndLoadsNone() throws Exception {
        // A fresh VpnUser with 3600 remaining VIP time makes this user a VIP. The asserts expect
        // no dialog, no started activity and no return_app ad list at all.
        ProductTypeManager.init(RuntimeEnvironment.getApplication());
        VpnData.user = new VpnUser();
        VpnData.user.getVipInfo().setRemainTime(3600);
        awayAndBack();

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertNull(AdLoader.getPlacementAdList("return_app"));
    }
}
