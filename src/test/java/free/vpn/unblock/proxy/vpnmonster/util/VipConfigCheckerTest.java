package free.vpn.unblock.proxy.vpnmonster.util;

import co.mellevel.lib.stat.config.FirebaseConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VipConfigCheckerTest {

    private static boolean priceOffActive(String startDate, int lastDays) throws Exception {
        JSONObject priceOff = new JSONObject().put("start_date", startDate).put("last_days", lastDays);
        FirebaseConfigManager.updateOnlineConfig(Collections.<String, Object>singletonMap("vip_purchase_config.json",
                new JSONObject().put("price_off", priceOff).toString()));
        return VipConfigChecker.isPriceOffActive(RuntimeEnvironment.getApplication());
    }

    /**
     * The offer runs last_days from the start day, also for a start on the 31st of a month
     * followed by a shorter one.
     */
    @Test
    public void thePriceOffRunsLastDaysFromItsStartDay() throws Exception {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2019, Calendar.MARCH, 31);
        int daysSinceStart = 0;
        for (day.add(Calendar.DAY_OF_MONTH, 1); day.getTimeInMillis() <= System.currentTimeMillis(); day.add(Calendar.DAY_OF_MONTH, 1)) {
            daysSinceStart++;
        }

        assertTrue(priceOffActive("20190331", daysSinceStart + 1));
        assertFalse(priceOffActive("20190331", daysSinceStart));
    }
}
