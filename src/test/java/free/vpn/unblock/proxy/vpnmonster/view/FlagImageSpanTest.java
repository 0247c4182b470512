package free.vpn.unblock.proxy.vpnmonster.view;

import android.content.Context;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlagImageSpanTest {

    @Test
    public void aCountryWithoutAFlagTakesNoRoom() {
        Context context = RuntimeEnvironment.getApplication();
        Paint paint = new Paint();
        paint.setTextSize(30);

        assertTrue(new FlagImageSpan(context, AppUtils.getFlagDrawable(context, "US")).getSize(paint, "flag", 0, 4, null) > 0);
        assertEquals(0, new FlagImageSpan(context, AppUtils.getFlagDrawable(context, "XX")).getSize(paint, "flag", 0, 4, null));
    }
}
