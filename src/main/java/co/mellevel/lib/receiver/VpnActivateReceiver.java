/*
 * Passes activation-step broadcasts on to listeners. The first regObserver call creates one shared
 * static receiver and registers it for the action from VpnHelper.getActivateStatusAction().
 * Removing the last listener unregisters that receiver and clears the static state, so the next
 * registration starts over. onReceive reads the step extra and hands it to every listener.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnActivateReceiver extends BroadcastReceiver {

    public static final String ACTIVATE_STEP = "step";
    private static VpnActivateReceiver sActivateReceiver;
    private static List<IActivateListener> sObserverList;

    /**
     * A listener that is already in the list is not added a second time. The context given on the
     * first call is the one that holds the receiver registration.
     */
    public static void regObserver(Context context, IActivateListener receiver) {
        if (sObserverList == null) {
            sObserverList = Collections.synchronizedList(new ArrayList<IActivateListener>());
            sActivateReceiver = new VpnActivateReceiver();
            context.registerReceiver(sActivateReceiver, new IntentFilter(VpnHelper.getActivateStatusAction()));
        }

        if (!sObserverList.contains(receiver)) {
            sObserverList.add(receiver);
        }
    }

    /**
     * If this context did not register the receiver, the IllegalArgumentException is only logged,
     * and the static state is reset anyway.
     */
    public static void unRegObserver(Context context, IActivateListener listener) {
        if (sObserverList == null) {
            return;
        }

        if (sObserverList.contains(listener)) {
            sObserverList.remove(listener);
        }

        if (sObserverList.isEmpty()) {
            try {
                context.unregisterReceiver(sActivateReceiver);
            } catch (IllegalArgumentException e) {
                DebugLog.exception(e);
            }
            sActivateReceiver = null;
            sObserverList = null;
        }
    }

    private void notifyActivated(int activate) {
        if (sObserverList == null) {
            return;
        }

        // A copy, so a listener may unregister itself from onActivated.
        for (IActivateListener listener : new ArrayList<>(sObserverList)) {
            listener.onActivated(activate);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the "step" extra reaches listeners as -1.
        int step = intent.getIntExtra(ACTIVATE_STEP, -1);
        notifyActivated(step);
    }

    public interface IActivateListener {
        void onActivated(int step);
    }
}
