/*
 * Checks that the splash in MainActivity shows an update prompt only once the remote config
 * enables it, and that the splash finally hides. The activity is cycled through stop and restart.
 * A stop under the default config shows no prompt. A stop after an app_config with an update
 * section shows a prompt listing the descriptions. A last resume waits for layout_splash to become
 * GONE. updatePrompt() picks the prompt out of the shown dialogs by its tv_update_desc view.
 */
package free.vpn.unblock.proxy.vpnmonster.splash;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.AdTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import free.vpn.unblock.proxy.vpnmonster.AppTestSupport;
import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.activity.MainActivity;

import static free.vpn.unblock.proxy.vpnmonster.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApiServer("US:New York | 127.0.0.2 | 20 | free | udp:0");
        AppTestSupport.consented();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopApiServer();
    }

    private static Dialog updatePrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs that were dismissed, so only the showing ones
            // count.
            if (dialog.isShowing() && dialog.findViewById(R.id.tv_update_desc) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void theSplashClosesAndTheUpdatePromptShowsOnlyWhenTheConfigAsks() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // The splash checks for an update when it stops.
        controller.pause().stop();
        assertNull(updatePrompt());
        // The config is set after the first stop, so only the second stop can see it.
        AdTestSupport.remoteConfig("app_config", "{\"update\": {\"enable\": true, \"max_times\": 1, \"interval_hour\": 24,"
                + " \"latest_version\": 1000, \"desc\": [\"Faster servers\", \"Fewer ads\"]}}");
        controller.restart().resume().pause().stop();
        TextView desc = updatePrompt().findViewById(R.id.tv_update_desc);
        // Each desc entry becomes a numbered line ending in a newline: "Faster servers" becomes
        // "1. Faster servers\n".
        assertEquals("1. Faster servers\n2. Fewer ads\n", desc.getText().toString());

        controller.restart().resume();
        idleUntil(() -> main.findViewById(R.id.layout_splash).getVisibility() == View.GONE);
    }
}
