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
    private final List<String> calls = new ArrayList<>();
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    private RateDialogFragment prompt() {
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
        return fragment;
    }

    private void tapStar(RateDialogFragment fragment, int star) {
        ((ViewGroup) fragment.getView().findViewById(R.id.layout_rate_stars)).getChildAt(star - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowStarInTheDialogAsksForFeedbackAndCloses() {
        RateDialogFragment fragment = prompt();
        fragment.show(activity.getSupportFragmentManager(), "menu_rate");
        shadowOf(Looper.getMainLooper()).idle();

        tapStar(fragment, 3);

        assertEquals("[star 3, feedback, dismiss]", calls.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("menu_rate"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fiveStarsWhenEmbeddedOpenTheStoreAndHandTheContainerBack() {
        RateDialogFragment fragment = prompt();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "rate").commitNow();

        tapStar(fragment, 5);

        assertEquals("[star 5, dismiss]", calls.toString());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rate"));
    }

    @Test
    public void laterOnlyCloses() {
        RateDialogFragment fragment = prompt();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "rate").commitNow();

        fragment.getView().findViewById(R.id.tv_rate_later).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[dismiss]", calls.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rate"));
    }
}
