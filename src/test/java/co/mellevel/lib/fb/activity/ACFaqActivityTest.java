/*
 * Checks which FAQ text ACFaqActivity shows when the VIP screen's FAQ menu item opens it, first
 * with the Intent as the menu builds it and then with its type extra set to "general". The
 * Application is AppContext. The app's libraries are set up with a fresh VpnAgent before the VIP
 * screen is built.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.vip.activity.VipMainActivity;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.activity.AppContext;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ACFaqActivityTest {

    /**
     * Builds a new page from the given Intent each call and returns the text of tv_faq.
     */
    private String faqShownFor(Intent start) {
        ACFaqActivity activity = Robolectric.buildActivity(ACFaqActivity.class, start).setup().get();
        return ((TextView) activity.findViewById(R.id.tv_faq)).getText().toString();
    }

    @Test
    public void theVipScreensMenuOpensTheVipPart() {
        // The app's libraries are set up, as after the privacy consent.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        // The static agent was cleared just above, so initApp builds its libraries for this test's
        // Application.
        AppUtils.initApp(RuntimeEnvironment.getApplication());
        VipMainActivity vip = Robolectric.setupActivity(VipMainActivity.class);
        shadowOf(vip).clickMenuItem(R.id.vip_menu_faq);

        Intent start = shadowOf(vip).getNextStartedActivity();
        // The menu's Intent yields the VIP FAQ; the same Intent with type "general" yields the
        // general one.
        assertEquals(vip.getString(R.string.faq_vip), faqShownFor(start));
        start.putExtra("type", "general");
        assertEquals(vip.getString(R.string.faq_general), faqShownFor(start));
    }
}
