/*
 * Posts the free-VIP notification, whose text comes from a day count and whose tap opens the
 * welcome screen with a "free_vip" extra set to true. Each call first cancels whatever is shown
 * under the fixed id and then posts again, so at most one of these notifications is visible at a
 * time.
 */
package co.mellevel.lib.vip.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;

public class NotificationHelper {
    /**
     * Used by both the cancel and the notify call, so each new post takes the place of the
     * previous one.
     */
    public static final int NOTIFICATION_ID_FREE_VIP = 4;

    public static void sendFreeVipNotification(Context context, int days) {
        Intent intent = new Intent(context, VipWelcomeActivity.class);
        // With CLEAR_TASK beside NEW_TASK, tapping starts the welcome activity in a cleared task,
        // with no earlier activities of that task left behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("free_vip", true);

        // The day count is passed as the format argument of the welcome text, and the result
        // serves as both content text and ticker.
        String description = context.getString(R.string.vip_welcome_text_days, days);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.vip_ic_crown_notification)
                .setContentTitle(context.getString(R.string.vip_welcome_title))
                .setContentText(description)
                .setTicker(description)
                .setContentIntent(PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_FREE_VIP);
        notificationManager.notify(NOTIFICATION_ID_FREE_VIP, notification);
    }
}
