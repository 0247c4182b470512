package co.mellevel.lib.vip.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.utils.VipUtil;

/**
 * Overlay shown above Google Play after an ad click, telling the user that installing the
 * advertised app earns free VIP days. One instance per process; a tap removes it.
 */
public class InstallAdTipView extends TextView implements View.OnClickListener {
    private static InstallAdTipView sInstance;

    private final WindowManager mWindowManager;

    private InstallAdTipView(Context appContext) {
        super(appContext);
        mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        int padding = VipUtil.getPixel(appContext, 16);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xE6212121);
        setTextColor(Color.WHITE);
        setText(R.string.vip_install_ad_tip);
        setOnClickListener(this);
    }

    public static InstallAdTipView getInstance(Context appContext) {
        if (sInstance == null) {
            sInstance = new InstallAdTipView(appContext);
        }
        return sInstance;
    }

    /**
     * Adds the tip at the bottom of the screen, over other apps. Does nothing while it is shown.
     */
    public void addToScreen() {
        if (getParent() != null) {
            return;
        }
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        mWindowManager.addView(this, params);
    }

    @Override
    public void onClick(View v) {
        mWindowManager.removeView(this);
    }
}
