/*
 * A welcome dialog-style screen for new VIP users: it fades in and scales up an image with rounded
 * corners, and its text depends on whether the VIP was free. Opening it cancels the free VIP
 * notification and clears the flag that asks for the welcome to be shown. Tapping the enjoy button
 * opens VipMainActivity and closes this screen.
 */
package co.mellevel.lib.vip.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.engine.NotificationHelper;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.utils.BitmapFillet;
import co.mellevel.lib.vip.utils.VipUtil;

public class VipWelcomeActivity extends AppCompatActivity {
    private TextView vipDaysTv;
    private ImageView vipIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_welcome);
        findViewById(R.id.vip_enjoy_tv).setOnClickListener(clickListener);
        vipDaysTv = findViewById(R.id.vip_days_tv);
        vipIv = findViewById(R.id.vip_iv);

        initIntent();

        enterAnimator();

        // The decoded image is passed to BitmapFillet.fillet with TOP and the value
        // VipUtil.getPixel returns for 6; only the result is displayed.
        Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.img_vip_welcome);
        Bitmap dest = BitmapFillet.fillet(BitmapFillet.TOP, source, VipUtil.getPixel(this, 6));
        vipIv.setImageBitmap(dest);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is made 80% of the screen width, so on a 1080-pixel-wide screen it is 864
        // pixels wide.
        params.width = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(params);
    }

    private void initIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        boolean freeVip = intent.getBooleanExtra("free_vip", false);
        // When the extra is missing, the day count defaults to 2, and it is used only if
        // "free_vip" is true.
        int vipDays = intent.getIntExtra("vip_days", 2);
        if (freeVip) {
            vipDaysTv.setText(getString(R.string.vip_welcome_text_days, vipDays));
        } else {
            vipDaysTv.setText(getString(R.string.vip_welcome_text2));
        }
    }

    private void enterAnimator() {
        // The image fades and scales from 0 to 1 together over 1000 ms; the overshoot interpolator
        // makes it grow slightly past full size before it settles.
        ObjectAnimator imgAlpha = ObjectAnimator.ofFloat(vipIv, View.ALPHA, 0, 1);
        imgAlpha.setDuration(1000);
        ObjectAnimator ivScaleX = ObjectAnimator.ofFloat(vipIv, View.SCALE_X, 0, 1);
        ObjectAnimator ivScaleY = ObjectAnimator.ofFloat(vipIv, View.SCALE_Y, 0, 1);
        ivScaleX.setDuration(1000);
        ivScaleY.setDuration(1000);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(ivScaleX, ivScaleY, imgAlpha);
        set.setInterpolator(new OvershootInterpolator());
        set.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both steps run on every resume, so once the screen has been seen, the notification is
        // gone and the welcome is not requested again.
        NotificationManagerCompat.from(this).cancel(NotificationHelper.NOTIFICATION_ID_FREE_VIP);
        VipSharePref.getInstance().setShowVipWelcome(false);
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showVipStatus();
        }
    };

    private void showVipStatus() {
        Intent intent = new Intent(this, VipMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing VipMainActivity in the task instead of
        // stacking a second one, and finish then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
