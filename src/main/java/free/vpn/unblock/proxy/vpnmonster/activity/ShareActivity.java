/*
 * Offers four ways to share the app: a Facebook link-share dialog, a share intent aimed at
 * WhatsApp, sending the installed APK over Bluetooth, and a system chooser. The Facebook and
 * WhatsApp entries are hidden when their package is not installed. Every visible entry goes
 * through one click listener that dispatches on the view id. Each path logs a "menu_share" event
 * with its own click label, but only after the share actually launched.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;

import co.mellevel.lib.stat.StatAgent;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;

import java.io.File;

public class ShareActivity extends BaseActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_share;
    }

    @Override
    public void initViews() {
        // Hidden entries get no listener, so they can never reach their share method.
        if (!AppUtils.isAppInstalled(this, "com.facebook.katana")) {
            findViewById(R.id.tv_facebook_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_facebook_share).setOnClickListener(clickListener);
        }

        if (!AppUtils.isAppInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(clickListener);
        }

        findViewById(R.id.tv_bluetooth_share).setOnClickListener(clickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(clickListener);
    }

    private void shareToFacebook() {
        ShareDialog dialog = new ShareDialog(ShareActivity.this);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(AppUtils.getPlayStoreUrl(this))).build();
        // If the dialog cannot show this content, nothing happens and no event is logged.
        if (dialog.canShow(content)) {
            dialog.show(content);
            StatAgent.onEvent(ShareActivity.this, "menu_share", "action", "click_facebook");
        }
    }

    private void shareToWhatsapp() {
        Intent intent = AppUtils.getShareIntent(this);
        // Restricting the share intent to one package makes it open that app directly, with no
        // chooser.
        intent.setPackage("com.whatsapp");
        startActivity(intent);
        StatAgent.onEvent(ShareActivity.this, "menu_share", "action", "click_whatsapp");
    }

    /**
     * A null APK URI returns silently with no event. Exceptions from startActivity are not caught
     * here; they propagate to the caller, which shareToBluetooth catches.
     */
    private void shareApk(String pkgName, String stat) {
        Uri uri = getApkUri();
        if (uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage(pkgName);
        startActivity(intent);
        StatAgent.onEvent(ShareActivity.this, "menu_share", "action", stat);
    }

    private void shareToBluetooth() {
        try {
            // Any failure, including having no Bluetooth share handler, is printed and skipped;
            // because the event is logged after startActivity, no event is logged either.
            shareApk("com.android.bluetooth", "click_bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void shareMore() {
        try {
            // The event is logged only if launching the chooser did not throw.
            startActivity(Intent.createChooser(AppUtils.getShareIntent(this), getString(R.string.title_share)));
            StatAgent.onEvent(ShareActivity.this, "menu_share", "action", "click_more");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a file URI for the app's own installed APK from ApplicationInfo.sourceDir. It returns
     * null when the file is missing or the lookup throws.
     */
    private Uri getApkUri() {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File apkFile = new File(applicationInfo.sourceDir);
            if (apkFile.exists()) {
                return Uri.fromFile(apkFile);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_facebook_share) {
                shareToFacebook();
            } else if (id == R.id.tv_whatsapp_share) {
                shareToWhatsapp();
            } else if (id == R.id.tv_bluetooth_share) {
                shareToBluetooth();
            } else if (id == R.id.tv_more_share) {
                shareMore();
            }
        }
    };
}
