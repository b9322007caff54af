/*
 * Checks the NetworkStateReceiver held by VPApplication. A listener added to it is told the
 * current network state at once, then each change that a CONNECTIVITY_ACTION broadcast brings,
 * until it is removed. The listener appends "up " or "down " to calls, so the whole sequence of
 * callbacks can be compared as one string.
 */
package com.tellelin.android.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tellelin.android.VPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {
    private final StringBuilder calls = new StringBuilder();
    private final NetworkStateReceiver.NetworkStateReceiverListener listener =
            new NetworkStateReceiver.NetworkStateReceiverListener() {
                @Override
                public void networkAvailable() {
                    calls.append("up ");
                }

                @Override
                public void networkUnavailable() {
                    calls.append("down ");
                }
            };

    @Test
    public void listenerIsToldCurrentStateAtOnceThenEachChangeUntilRemoved() {
        VPApplication app = (VPApplication) RuntimeEnvironment.getApplication();
        NetworkStateReceiver receiver = app.getNetworkStateReceiver();

        receiver.addListener(listener);
        // Adding the same listener twice reports the current state twice, "up up ", yet the later
        // change arrives only once, as a single "down ".
        receiver.addListener(listener);
        assertEquals("up up ", calls.toString());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("up up down ", calls.toString());

        receiver.removeListener(listener);
        // After removal this second broadcast adds nothing to calls.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Adding the listener again reports the current state at once; the network is still down,
        // which gives the last "down ".
        receiver.addListener(listener);
        assertEquals("up up down down ", calls.toString());
    }
}
