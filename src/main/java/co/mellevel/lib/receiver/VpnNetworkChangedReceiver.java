/*
 * Tells listeners about connectivity-change broadcasts. The first regObserver call registers one
 * shared static receiver for CONNECTIVITY_ACTION, and removing the last listener unregisters it
 * and clears the static fields. Registration, removal and notification all synchronize on sLock,
 * so the list and receiver fields change together, without a window between the null check and the
 * update.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import co.mellevel.lib.stat.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VpnNetworkChangedReceiver extends BroadcastReceiver {

    private static VpnNetworkChangedReceiver sNetworkReceiver;
    private static List<INetworkChangeListener> sObserverList;
    /**
     * Used only as a monitor. Its boolean value is never read or set.
     */
    private static final AtomicBoolean sLock = new AtomicBoolean();

    /**
     * The first call creates the list and registers the receiver on this context. A listener that
     * is already registered is not added again.
     */
    public static void regObserver(Context context, INetworkChangeListener listener) {
        synchronized (sLock) {
            if (sObserverList == null) {
                sObserverList = Collections.synchronizedList(new ArrayList<INetworkChangeListener>());
                sNetworkReceiver = new VpnNetworkChangedReceiver();
                context.registerReceiver(sNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

            if (!sObserverList.contains(listener)) {
                sObserverList.add(listener);
            }
        }
    }

    /**
     * When the list becomes empty, the receiver is unregistered and both fields are nulled, so a
     * later regObserver registers a fresh receiver. An IllegalArgumentException from a context
     * that never registered it is only logged.
     */
    public static void unRegObserver(Context context, INetworkChangeListener listener) {
        synchronized (sLock) {
            if (sObserverList == null) {
                return;
            }

            if (sObserverList.contains(listener)) {
                sObserverList.remove(listener);
            }

            if (sObserverList.isEmpty()) {
                try {
                    context.unregisterReceiver(sNetworkReceiver);
                } catch (IllegalArgumentException e) {
                    DebugLog.exception(e);
                }
                sNetworkReceiver = null;
                sObserverList = null;
            }
        }
    }

    private void notifyChanged(Context context) {
        synchronized (sLock) {
            if (sObserverList == null) {
                return;
            }

            // Listeners are called while the lock is held, so registration from other threads
            // waits until every listener has returned. The lock is reentrant, so a listener may
            // unregister itself from onChanged: the loop runs over a copy.
            for (INetworkChangeListener listener : new ArrayList<>(sObserverList)) {
                listener.onChanged(context);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every connectivity broadcast reaches the listeners. The intent's extras are not read, so
        // listeners must check the network state themselves.
        notifyChanged(context);
    }

    public interface INetworkChangeListener {
        void onChanged(Context context);
    }
}
