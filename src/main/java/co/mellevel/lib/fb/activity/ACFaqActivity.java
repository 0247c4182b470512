package co.mellevel.lib.fb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpnmonster.R;

/**
 * FAQ page. The extra type "vip_user" or "vip" opens the VIP questions, anything else the
 * general ones.
 */
public class ACFaqActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_faq);
        String type = getIntent().getStringExtra("type");
        boolean vip = "vip_user".equals(type) || "vip".equals(type);
        ((TextView) findViewById(R.id.tv_faq)).setText(vip ? R.string.faq_vip : R.string.faq_general);
    }
}
