/*
 * Side menu that slides in from the right and leaves to the left. One shared click listener
 * dispatches on the view id. The rate and Facebook items handle themselves and return early. The
 * other items set the target class on one Intent and fall through to a single startActivity call.
 * The help and share items also log stat events.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.RateClickListenerAdapter;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.StatAgent;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.ToastUtil;

public class MenuActivity extends BaseActivity {
    /**
     * Picks between the slide-out exit and no exit animation in onBackPressed. It is
     * package-visible and reset to false in onCreate.
     */
    boolean skipExitAnimation = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            int id = view.getId();
            if (id == R.id.tv_rate) {
                // If the rate fragment comes back null, nothing is shown. The dialog's feedback
                // choice opens ACFeedbackActivity. The return keeps the shared startActivity from
                // running with an empty Intent.
                RateDialogFragment fragment = RateManager.forceGetRateFragment(activityContext, "menu");
                if (fragment != null) {
                    fragment.setRateClickListener(new RateClickListenerAdapter() {
                        @Override
                        public void onFeedback() {
                            startActivity(new Intent(activityContext, ACFeedbackActivity.class));
                        }
                    });
                    fragment.show(getSupportFragmentManager(), "menu_rate");
                }
                return;
            } else if (id == R.id.tv_help) {
                intent.setClass(activityContext, ACFeedbackActivity.class);
                StatAgent.onEvent(activityContext, "menu_help");
            } else if (id == R.id.tv_share) {
                intent.setClass(activityContext, ShareActivity.class);
                StatAgent.onEvent(activityContext, "menu_share");
            } else if (id == R.id.tv_setting) {
                intent.setClass(activityContext, SettingActivity.class);
            } else if (id == R.id.tv_like_facebook) {
                try {
                    // The Facebook intent is built from the page id resource. Any exception from
                    // building or starting it becomes a toast, and the return skips the shared
                    // startActivity.
                    Intent facebookIntent = AppUtils.getFacebookIntent(activityContext, getString(R.string.facebook_page_id));
                    startActivity(facebookIntent);
                } catch (Exception e) {
                    ToastUtil.showToast(activityContext, "Start Facebook Error: " + e.getMessage());
                }
                return;
            } else if (id == R.id.tv_buy_vip) {
                intent.setClass(activityContext, VipPurchaseActivity.class);
            }
            // Every view given this listener in initViews matches a branch that either returns or
            // sets a target class, so the Intent has a component here.
            startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //make sure no window title
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // super.onCreate comes after the window feature request, because window features must be
        // requested before content is set.
        super.onCreate(savedInstanceState);
        // The menu slides in from the right while the previous screen stays in place.
        overridePendingTransition(R.anim.slide_in_right, R.anim.none);
        skipExitAnimation = false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_menu;
    }

    @Override
    public void initViews() {
        TextView versionText = findViewById(R.id.tv_version);
        versionText.setText(getString(R.string.format_version, AppUtils.getVersionName(activityContext)));
        findViewById(R.id.tv_rate).setOnClickListener(clickListener);
        findViewById(R.id.tv_help).setOnClickListener(clickListener);
        findViewById(R.id.tv_share).setOnClickListener(clickListener);
        findViewById(R.id.tv_setting).setOnClickListener(clickListener);
        findViewById(R.id.tv_like_facebook).setOnClickListener(clickListener);
        findViewById(R.id.tv_buy_vip).setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super.onBackPressed so that it applies to the finish
        // that call triggers. The default is to slide out to the left; when skipExitAnimation is
        // true, no animation is used.
        super.onBackPressed();
        if (!skipExitAnimation) {
            overridePendingTransition(R.anim.none, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.none, R.anim.none);
        }
    }
}
