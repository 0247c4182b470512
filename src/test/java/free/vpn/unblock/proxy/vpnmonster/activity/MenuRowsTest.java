/*
 * Reaches the menu from the main screen and follows each of its rows, down to the settings, about
 * and privacy-policy screens, checking the intents they start and what they store or log. Every
 * test runs against a local API server that setUp starts with one server line and tearDown stops.
 * Consent is recorded before the main screen is built. open() chains screens by building each
 * started intent into a real activity, while opened() only reads the class a tap targeted.
 * Analytics checks read statEvents by event name.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;

import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnSharePref;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import free.vpn.unblock.proxy.vpnmonster.AppTestSupport;
import free.vpn.unblock.proxy.vpnmonster.R;

import static co.mellevel.lib.ad.AdTestSupport.statEvents;
import static free.vpn.unblock.proxy.vpnmonster.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's rows and the screens they lead to (Rate and Help: MenuActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuRowsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApiServer("US:New York | 127.0.0.2 | 20 | free | udp:0");
        AppTestSupport.consented();
        main = AppTestSupport.mainScreen();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopApiServer();
    }

    /**
     * Taps the view and starts, as Android does, the activity that the tap started.
     */
    private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Unlike open, leaves the target screen unbuilt. Each call consumes the next started intent,
     * so calls must follow the taps in order.
     */
    private static String opened(Activity from, int id) {
        from.findViewById(id).performClick();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMenuRowsOpenTheirScreens() {
        MenuActivity menu = open(main, R.id.tv_menu, MenuActivity.class);
        // The version row fills R.string.format_version with the version name, which is 1.0 under
        // test.
        assertEquals(menu.getString(R.string.format_version, "1.0"), text(menu, R.id.tv_version));

        assertEquals(ShareActivity.class.getName(), opened(menu, R.id.tv_share));
        // The taps reach the analytics log, with the app's own Flurry key.
        assertFalse(statEvents("click_menu_btn").isEmpty());
        assertFalse(statEvents("menu_share").isEmpty());
        assertEquals(SettingActivity.class.getName(), opened(menu, R.id.tv_setting));
        assertEquals(VipPurchaseActivity.class.getName(), opened(menu, R.id.tv_buy_vip));
        // This row starts a view intent rather than a screen, so only its data Uri is compared,
        // built from facebook_page_id.
        menu.findViewById(R.id.tv_like_facebook).performClick();
        assertEquals(Uri.parse("https://m.facebook.com/" + menu.getString(R.string.facebook_page_id)),
                shadowOf(menu).getNextStartedActivity().getData());
    }

    @Test
    public void shareOffersTheChooserAndFacebook() {
        // Installed before the share screen is built, so the Facebook share tapped at the end can
        // start the SDK's activity.
        AdTestSupport.installFacebook();
        ShareActivity share = open(open(main, R.id.tv_menu, MenuActivity.class), R.id.tv_share, ShareActivity.class);

        share.findViewById(R.id.tv_more_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(share.getString(R.string.title_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text begins with settings_share_content and ends with a store query naming
        // this package, as in "...?id=" followed by the package name.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(share.getString(R.string.settings_share_content)));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + share.getPackageName()));

        // Facebook's share dialog starts in the SDK's activity.
        share.findViewById(R.id.tv_facebook_share).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapRightAfter15sAwayReachesTheLogWithTheNewSession() {
        // Home: the main screen stops for 15 s, on the looper's clock; StatAgent's pause stamp is
        // on the wall clock, so it goes back as far.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause and stop are driven one call at a time through Instrumentation, so the same
        // activity object is restarted below instead of a new one being built.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Idling the looper does not move System.currentTimeMillis, so the private stamp is set
        // back by hand to make the 15 s gap visible to StatAgent.
        ReflectionHelpers.setStaticField(StatAgent.class, "sFlurrySessionPausedTimeStamp", System.currentTimeMillis() - 15000);

        // Back, the menu tapped at once: queued until the new session starts, then replayed.
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        main.findViewById(R.id.tv_menu).performClick();
        // An event whose text holds a comma and "=" keeps its one property.
        Map<String, String> error = Collections.singletonMap("error", "FATAL:Exiting due to fatal error, code=1");
        StatAgent.onEvent(main, "vpn_set_error", error);
        // Checked before any idling: the tap's event is still held back at this point.
        assertTrue(statEvents("click_menu_btn").isEmpty());
        // One more second on the looper lets the new session start and replay the held event.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(statEvents("click_menu_btn").isEmpty());
        // The log line is the event name, a space, then the map's toString, so the comma and "="
        // must appear intact inside the braces of one entry.
        assertEquals(Collections.singletonList("vpn_set_error " + error), statEvents("vpn_set_error"));
    }

    @Test
    public void theSettingsSwitchStoresTheNotificationChoice() {
        SettingActivity settings = open(open(main, R.id.tv_menu, MenuActivity.class), R.id.tv_setting, SettingActivity.class);
        SwitchCompat notification = settings.findViewById(R.id.switch_notification);
        assertTrue(notification.isChecked());

        // Each tap flips the stored flag. Each check passes the opposite default to
        // getNotificationStatus, so it fails if nothing was written.
        notification.performClick();
        assertFalse(VpnSharePref.getInstance().getNotificationStatus(true));
        notification.performClick();
        assertTrue(VpnSharePref.getInstance().getNotificationStatus(false));
    }

    @Test
    public void aboutAndThePrivacyPolicyOpen() {
        SettingActivity settings = open(open(main, R.id.tv_menu, MenuActivity.class), R.id.tv_setting, SettingActivity.class);
        AboutActivity about = open(settings, R.id.tv_about, AboutActivity.class);
        assertEquals(about.getString(R.string.format_v, "1.0"), text(about, R.id.tv_version));

        PrivacyPolicyActivity policy = open(about, R.id.tv_privacy_policy, PrivacyPolicyActivity.class);
        WebView page = policy.findViewById(R.id.weibview);
        // Only the start of the loaded URL is fixed.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://policy.example/"));
    }
}
