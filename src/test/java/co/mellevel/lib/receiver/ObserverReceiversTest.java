/*
 * Registers two activation observers and two network observers; the first of each pair unregisters
 * itself inside its own callback. The test then sends two activation broadcasts and one
 * connectivity broadcast and checks the exact sequence heard. Both observers of each kind hear the
 * first broadcast, and only the remaining one hears the later activation step.
 */
package co.mellevel.lib.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import co.mellevel.lib.utils.VpnHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The activation and network receivers hand each broadcast to every observer, also when one of
 * them leaves on the way, as a screen that closes on the result does.
 */
@RunWith(RobolectricTestRunner.class)
public class ObserverReceiversTest {

    @Test
    public void anObserverThatLeavesOnTheBroadcastLetsTheOthersHearIt() {
        // A new process: no observer yet.
        ReflectionHelpers.setStaticField(VpnActivateReceiver.class, "sObserverList", null);
        // Both static lists are emptied before any registration, so observers left by another test
        // cannot add entries to heard.
        ReflectionHelpers.setStaticField(VpnNetworkChangedReceiver.class, "sObserverList", null);
        final Context context = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<>();
        VpnActivateReceiver.IActivateListener leaving = new VpnActivateReceiver.IActivateListener() {
            @Override
            public void onActivated(int step) {
                heard.add("leaving " + step);
                // Unregistering during delivery is the case under test: the receiver must still
                // reach the observer registered after this one for the same step.
                VpnActivateReceiver.unRegObserver(context, this);
            }
        };
        // Registered after leaving, so its entries follow leaving's entries in heard.
        VpnActivateReceiver.IActivateListener staying = step -> heard.add("staying " + step);
        VpnActivateReceiver.regObserver(context, leaving);
        VpnActivateReceiver.regObserver(context, staying);
        VpnNetworkChangedReceiver.INetworkChangeListener leavingNetwork = new VpnNetworkChangedReceiver.INetworkChangeListener() {
            @Override
            public void onChanged(Context changed) {
                heard.add("leaving network");
                VpnNetworkChangedReceiver.unRegObserver(context, this);
            }
        };
        VpnNetworkChangedReceiver.INetworkChangeListener stayingNetwork = changed -> heard.add("staying network");
        VpnNetworkChangedReceiver.regObserver(context, leavingNetwork);
        VpnNetworkChangedReceiver.regObserver(context, stayingNetwork);

        // The activation step goes out under the package's action from VpnHelper, and the network
        // change goes out under the platform's connectivity action; both are delivered when the
        // looper idles.
        context.sendBroadcast(new Intent(VpnHelper.getActivateStatusAction()).putExtra("step", 104));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Sent after leaving has removed itself, so only staying records step 105.
        context.sendBroadcast(new Intent(VpnHelper.getActivateStatusAction()).putExtra("step", 105));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("leaving 104", "staying 104", "leaving network", "staying network", "staying 105"), heard);
        // sObserverList is static, so the remaining observers are removed to keep them out of
        // later broadcasts.
        VpnActivateReceiver.unRegObserver(context, staying);
        VpnNetworkChangedReceiver.unRegObserver(context, stayingNetwork);
    }
}
