/*
 * Checks that a tap on the fifth star of the rate dialog reports the star to the listener,
 * dismisses the dialog and starts a market view of the app's own package.
 */
package co.mellevel.lib.rate;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import free.vpn.unblock.proxy.vpnmonster.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateDialogFragmentTest {

    @Test
    public void fiveStarsOpenTheStoreAndClose() {
        // Collects each listener callback in order, so one string comparison checks which
        // callbacks ran and in what order; a missing "feedback" shows five stars skip the feedback
        // path.
        final List<String> calls = new ArrayList<>();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        RateDialogFragment fragment = RateManager.forceGetRateFragment(activity, "menu");
        fragment.setRateClickListener(new RateClickListenerAdapter() {
            @Override
            public void onFeedback() {
                calls.add("feedback");
            }

            @Override
            public void onStarClick(int star) {
                calls.add("star " + star);
            }

            @Override
            public void onDismiss() {
                calls.add("dismiss");
            }
        });
        // commitNow creates the view at once, so getView below is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "rate").commitNow();

        ((ViewGroup) fragment.getView().findViewById(R.id.layout_rate_stars)).getChildAt(4).performClick();
        // Runs the work posted by the click, such as the dismissal, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[star 5, dismiss]", calls.toString());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        // A null lookup by the "rate" tag shows that dismissal removed the fragment from the
        // manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rate"));
    }
}
