/*
 * Fans one app-private broadcast out to any number of in-process observers. A single receiver is
 * created and registered on the first registerObserver call and shared statically. It is
 * unregistered and reset once the last observer leaves, and the next registration starts the cycle
 * again. Each received broadcast calls onVipVerifySuccess on every current observer.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.vip.utils.VipUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VipOrderVerifiedReceiver extends BroadcastReceiver {
    /**
     * This suffix goes through VipUtil.getVipAction, giving "<package>.vipsdk.vip_order_verified"
     * as the filtered action.
     */
    public static final String BROADCAST_ORDER_VERIFIED = "vip_order_verified";
    private static List<IVipOrderVerifiedListener> sObserverList;
    private static VipOrderVerifiedReceiver sVipVerifyReceiver;

    /**
     * The first call creates the list and registers the receiver with the given context. Later
     * calls only add to the list.
     */
    public static void registerObserver(Context context, IVipOrderVerifiedListener observer) {
        if (sObserverList == null) {
            sObserverList = Collections.synchronizedList(new ArrayList<>());
            sVipVerifyReceiver = new VipOrderVerifiedReceiver();
            IntentFilter filter = new IntentFilter(VipUtil.getVipAction(context, BROADCAST_ORDER_VERIFIED));
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(sVipVerifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(sVipVerifyReceiver, filter);
            }
        }

        // The same observer is added only once, so it is notified once per broadcast.
        if (!sObserverList.contains(observer)) {
            sObserverList.add(observer);
        }
    }

    public static void unRegisterObserver(Context context, IVipOrderVerifiedListener observer) {
        if (sObserverList == null) {
            return;
        }

        if (sObserverList.contains(observer)) {
            sObserverList.remove(observer);
        }

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered
        // with this context. That case is logged rather than thrown, and the statics are reset
        // anyway.
        if (sObserverList.isEmpty()) {
            try {
                context.unregisterReceiver(sVipVerifyReceiver);
            } catch (IllegalArgumentException e) {
                DebugLog.exception(e);
            }
            sVipVerifyReceiver = null;
            sObserverList = null;
        }
    }

    private void notifyVipVerifySuccess() {
        // A broadcast arriving after the last observer leaves finds a null list and does nothing.
        if (sObserverList == null) {
            return;
        }

        for (IVipOrderVerifiedListener listener : sObserverList) {
            listener.onVipVerifySuccess();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyVipVerifySuccess();
    }

    public interface IVipOrderVerifiedListener {
        void onVipVerifySuccess();
    }
}
