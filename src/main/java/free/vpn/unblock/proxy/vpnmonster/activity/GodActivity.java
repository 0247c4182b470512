/*
 * Routing screen with no layout. It opens MainActivity if the stored agree_privacy flag is set and
 * AgreePrivacyActivity otherwise, then finishes so it leaves no back-stack entry.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

public class GodActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefsUtil.getBoolean2(this, "agree_privacy")) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, AgreePrivacyActivity.class));
        }

        finish();
    }
}
