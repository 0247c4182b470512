/*
 * Drives MenuActivity and checks that its Rate and Help rows both end in a started
 * ACFeedbackActivity intent. The Rate path goes through a RateDialogFragment found under the tag
 * "menu_rate". The main looper is idled after each tap so that the fragment's showing, and later
 * its removal, has run before the test looks.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.RateDialogFragment;

import free.vpn.unblock.proxy.vpnmonster.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void rateOpensThePromptWhoseFeedbackChoiceOpensTheForm() {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        activity.findViewById(R.id.tv_rate).performClick();
        // Runs the queued fragment transaction so that the lookup below finds the prompt.
        shadowOf(Looper.getMainLooper()).idle();
        RateDialogFragment prompt = (RateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("menu_rate");

        ((ViewGroup) prompt.getView().findViewById(R.id.layout_rate_stars)).getChildAt(1).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), next.getComponent().getClassName());
        // The prompt must be gone by the time the form has been started.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("menu_rate"));
    }

    @Test
    public void helpOpensTheFeedbackForm() {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        activity.findViewById(R.id.tv_help).performClick();
        assertEquals(ACFeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
