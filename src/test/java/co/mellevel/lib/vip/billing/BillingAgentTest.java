/*
 * Checks VerifyOrderThread.isUnexpired, reached by reflection through its binary name: an expiry
 * from the current time onward is accepted and earlier ones are refused.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The verification thread grants VIP only for an expiry its isUnexpired accepts.
     */
    @Test
    public void anExpiryFromTodayOnIsUnexpired() throws Exception {
        // The thread is built but never started; a null BillingAgent and a purchase carrying only
        // a token are enough to call isUnexpired.
        Object verifier = ReflectionHelpers.callConstructor(Class.forName(BillingAgent.class.getName() + "$VerifyOrderThread"),
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BillingAgent.class, null),
                ClassParameter.from(Purchase.class, new Purchase("{\"purchaseToken\":\"t\"}", "")));
        // The method runs a moment after now is read, so the assertion on now itself requires an
        // expiry a few milliseconds past to still count.
        long now = System.currentTimeMillis();

        assertTrue(unexpired(verifier, now));
        assertTrue(unexpired(verifier, now + 31 * DAY));
        assertTrue(unexpired(verifier, now + 366 * DAY));
        // One day back must fail, so any tolerance is smaller than a day.
        assertFalse(unexpired(verifier, now - DAY));
        assertFalse(unexpired(verifier, now - 365 * DAY));
    }

    /**
     * callInstanceMethod returns the method's boolean boxed, and the return unboxes it.
     */
    private static boolean unexpired(Object verifier, long time) {
        return ReflectionHelpers.callInstanceMethod(verifier, "isUnexpired", ClassParameter.from(long.class, time));
    }
}
