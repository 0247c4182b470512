/*
 * Settings screen with a link to AboutActivity and a notification switch saved in VpnSharePref.
 * The listener is attached before setChecked, so restoring the saved state can also run it. That
 * re-saves the same value and, when it is false, hides the VPN service notification.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnSharePref;

import free.vpn.unblock.proxy.vpnmonster.R;

public class SettingActivity extends BaseActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {
        findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activityContext, AboutActivity.class));
            }
        });
        SwitchCompat cpNotification = findViewById(R.id.switch_notification);
        cpNotification.setOnCheckedChangeListener(checkedListener);
        // With nothing saved, the switch starts checked.
        cpNotification.setChecked(VpnSharePref.getInstance().getNotificationStatus(true));
    }

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.switch_notification) {
                VpnSharePref.getInstance().setNotificationStatus(isChecked);
                // Turning the switch off hides the notification at once; turning it on only saves
                // the preference.
                if (!isChecked) {
                    OpenVpnService.setNotificationVisible(activityContext, false);
                }
            }
        }
    };
}
