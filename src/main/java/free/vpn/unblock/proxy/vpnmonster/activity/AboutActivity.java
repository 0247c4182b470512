/*
 * Shows an about screen whose privacy-policy entry opens PrivacyPolicyActivity and whose version
 * label shows the app's version name.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;

public class AboutActivity extends BaseActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    public void initViews() {
        findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activityContext, PrivacyPolicyActivity.class));
            }
        });

        TextView versionText = findViewById(R.id.tv_version);
        // The version name from AppUtils fills the placeholder in the format_v string resource
        // before the label is set.
        versionText.setText(getString(R.string.format_v, AppUtils.getVersionName(activityContext)));
    }
}
