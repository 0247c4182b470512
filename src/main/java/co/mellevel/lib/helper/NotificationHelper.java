/*
 * Builds and updates the single ongoing VPN status notification and maps numeric connection states
 * to labels. showNotification does nothing until setDisplayBytecount(true) has been called and the
 * notification preference is on. It then picks the title and icons through setNotificationContent
 * and attaches a tap intent for the activity class registered with setNotificationActivityClass.
 * That class is static, so one registration serves every instance. humanReadableByteCount formats
 * traffic amounts on its own.
 */
package co.mellevel.lib.helper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.vpnsdk.R;

import java.util.Locale;

public class NotificationHelper {
    private static Class mNotificationActivityClass;
    /**
     * The notification id is fixed, so each post replaces the previous one and startForeground
     * reuses it.
     */
    private static final int OPENVPN_STATUS = 1000;
    private boolean displayBytecount = false;

    public void showNotification(Context context, String msg, String tickerText, int state) {
        // The preference is read with true as its default.
        if (!displayBytecount || !VpnSharePref.getInstance().getNotificationStatus(true)) {
            return;
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // state 0: disconnected
        if (state == 0) {
            // State 0 cancels the notification instead of posting one.
            mNotificationManager.cancel(OPENVPN_STATUS);
            return;
        }

        NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(context);

        setNotificationContent(context, nbuilder, state);

        nbuilder.setContentText(msg);
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);
        nbuilder.setColor(ContextCompat.getColor(context, R.color.notification_bg_color));

        nbuilder.setContentIntent(getLogPendingIntent(context));

        nbuilder.setWhen(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            lpNotificationExtras(nbuilder);
        if (!TextUtils.isEmpty(tickerText))
            nbuilder.setTicker(tickerText);

        Notification notification = nbuilder.build();
        mNotificationManager.notify(OPENVPN_STATUS, notification);
        // When the caller is the VPN service itself, the same notification also moves that service
        // into the foreground.
        if (context instanceof OpenVpnService) {
            ((OpenVpnService) context).startForeground(OPENVPN_STATUS, notification);
        }
    }

    public void setDisplayBytecount(boolean displayBytecount) {
        this.displayBytecount = displayBytecount;
    }

    /**
     * Maps state codes to label strings: 8 connected, 0 disconnected, 5 connecting, 7 getting
     * config, 6 auth, 10 waiting. Any other code gives the starting label.
     */
    public String getContentMsg(Context context, int state) {
        String msg;

        switch (state) {
            case 8:
                msg = context.getString(R.string.state_connected);
                break;
            case 0:
                msg = context.getString(R.string.state_disconnected);
                break;
            case 5:
                msg = context.getString(R.string.state_connecting);
                break;
            case 7:
                msg = context.getString(R.string.state_get_config);
                break;
            case 6:
                msg = context.getString(R.string.state_auth);
                break;
            case 10:
                msg = context.getString(R.string.state_wait);
                break;
            default:
                msg = context.getString(R.string.state_starting);
                break;
        }

        return msg;
    }

    private PendingIntent getLogPendingIntent(Context context) {
        try {
            // Any exception while building the intent makes this return null, which leaves the
            // notification without a tap action.
            Intent showVpnIntent = new Intent(context, mNotificationActivityClass);

            // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
            // starting another one.
            showVpnIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PendingIntent startLW = PendingIntent.getActivity(context, 0, showVpnIntent, 0);
            showVpnIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return startLW;
        } catch (Exception e) {
            return null;
        }

    }

    public static void setNotificationActivityClass(Class notificationActivityClass) {
        mNotificationActivityClass = notificationActivityClass;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void lpNotificationExtras(NotificationCompat.Builder nbuilder) {
        nbuilder.setCategory(Notification.CATEGORY_SERVICE);
        nbuilder.setLocalOnly(true);
    }

    /**
     * Only states 8 and 0 get their own title and icon; every other state shows as connecting.
     * Icons are looked up by name in the host app's package, and a name that is not found gives 0
     * and is skipped.
     */
    private void setNotificationContent(Context context, NotificationCompat.Builder nbuilder, int state) {
        int icon;
        String content;

        switch (state) {
            case 8:
                content = context.getString(R.string.state_connected);
                icon = context.getResources().getIdentifier("icon_vpn_status_connected", "drawable", context.getPackageName());
                break;
            case 0:
                content = context.getString(R.string.state_disconnected);
                icon = context.getResources().getIdentifier("icon_vpn_status_disconnected", "drawable", context.getPackageName());
                break;
            default:
                content = context.getString(R.string.state_connecting);
                icon = context.getResources().getIdentifier("icon_vpn_status_connecting", "drawable", context.getPackageName());
                break;
        }

        nbuilder.setContentTitle(content);

        if (icon > 0) {
            // Before Lollipop the state icon becomes the small icon. From Lollipop on it becomes
            // the large icon, and a separate "icon_vpn_status_small" drawable, when present, is
            // used as the small icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                nbuilder.setSmallIcon(icon);
            } else {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);
                if (bm != null) {
                    nbuilder.setLargeIcon(bm);
                }

                int small = context.getResources().getIdentifier("icon_vpn_status_small", "drawable", context.getPackageName());
                if (small > 0) {
                    nbuilder.setSmallIcon(small);
                }
            }
        }
    }

    /**
     * In bit mode the count is multiplied by 8 and scaled by 1000 with a lower-case k; in byte
     * mode it is scaled by 1024. For example, 1536 bytes gives "1.5 KB", and in bit mode the 12288
     * bits give "12.3 kbit". Values below the unit, including negatives, print unscaled, such as
     * "500 B".
     */
    public static String humanReadableByteCount(long bytes, boolean bit) {
        if (bit) {
            bytes = bytes * 8;
        }
        int unit;
        if (bit) {
            unit = 1000;
        } else {
            unit = 1024;
        }
        if (bytes < unit)
            return bytes + (bit ? " bit" : " B");
        // exp is the number of whole unit steps and selects the prefix letter at index exp − 1.
        // The decimal separator follows the default locale.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (bit ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        if (bit)
            return String.format(Locale.getDefault(), "%.1f %sbit", bytes / Math.pow(unit, exp), pre);
        else
            return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
