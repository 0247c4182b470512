package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import free.vpn.unblock.proxy.vpnmonster.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ACFaqActivityTest {

    private String faqShownFor(String type) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ACFaqActivity.class).putExtra("type", type);
        ACFaqActivity activity = Robolectric.buildActivity(ACFaqActivity.class, start).setup().get();
        return ((TextView) activity.findViewById(R.id.tv_faq)).getText().toString();
    }

    @Test
    public void vipTypesOpenTheVipPart() {
        String vipFaq = RuntimeEnvironment.getApplication().getString(R.string.faq_vip);
        assertEquals(vipFaq, faqShownFor("vip_user"));
        assertEquals(vipFaq, faqShownFor("vip"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.faq_general), faqShownFor(null));
    }
}
