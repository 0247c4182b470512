/*
 * Reuses one shared Toast for all messages, so a new message replaces the text of the one showing
 * instead of queuing another. The first call's context creates the Toast, and later calls only
 * update its text and duration before showing it.
 */
package free.vpn.unblock.proxy.vpnmonster.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Created lazily on the first call and null until then.
     */
    private static Toast toast = null;

    public static void showToast(Context ctx, String msg) {
        if (toast == null) toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        toast.show();
    }
    public static void showShortToast(Context ctx, int resId) {
        if (toast == null) toast = Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_SHORT);
        else {
            toast.setText(ctx.getString(resId));
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        toast.show();
    }
    public static void showLongToast(Context ctx, int resId) {
        if (toast == null) toast = Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_LONG);
        else {
            toast.setText(ctx.getString(resId));
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.show();
    }
}
