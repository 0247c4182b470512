/*
 * Asks the user to accept the privacy policy before first use. A sentence is shown with its policy
 * keyword colored and clickable. Accepting stores the agree_privacy flag, initialises the app and
 * opens MainActivity. Back presses do nothing until the user accepts. The close icon bypasses that
 * override and leaves without storing consent. GodActivity and AppContext read the same flag on
 * later launches.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

public class AgreePrivacyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only by the accept button; onBackPressed checks it, so back does nothing before consent.
     */
    private boolean agreed = false;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_agree_privacy;
    }

    @Override
    public void initViews() {
        setupPrivacyText();
        findViewById(R.id.tv_accept).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    private void setupPrivacyText() {
        String text = getString(R.string.privacy_policy_line);
        String privacyPolicy = getString(R.string.privacy_policy_keyword);

        // The keyword's start index and length bound both spans, so the keyword resource must
        // occur inside the sentence resource.
        int off = text.indexOf(privacyPolicy);
        int len = privacyPolicy.length();

        SpannableString spannableString = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activityContext.startActivity(new Intent(activityContext, PrivacyPolicyActivity.class));
            }
        };
        spannableString.setSpan(clickableSpan, off, off + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activityContext, R.color.colorVipGuideBtn)),
                off, off + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView policyText = findViewById(R.id.tv_privacy_policy);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setText(spannableString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_accept) {
            // agreed is set first so that the overridden onBackPressed below goes ahead. The flag
            // is then saved, onBackPressed initialises the app, starts MainActivity and finishes,
            // and only after that is the dialog dismissed.
            agreed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setMessage("Initialize...");
            AlertDialog initDialog = builder.show();
            PrefsUtil.putBoolean2(activityContext, "agree_privacy", true);
            onBackPressed();
            initDialog.dismiss();

        } else if (v.getId() == R.id.iv_close) {
            // Calling super skips the agreed check, so the screen closes with no flag stored and
            // will be shown again on the next launch.
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (agreed) {
            AppUtils.initApp(activityContext.getApplicationContext());
            startActivity(new Intent(activityContext, MainActivity.class));
            super.onBackPressed();
        }
    }
}
