package com.tellelin.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Receives the connectivity changes and tells each registered listener whether the network is
 * available. A listener is also told the current state as soon as it is added.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final Context context;
    private final Set<NetworkStateReceiverListener> listeners = new LinkedHashSet<>();

    public NetworkStateReceiver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = NetworkConnectivityManager.isOnline(this.context);
        // A copy, as listeners remove themselves from their callbacks.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            notifyState(listener, online);
        }
    }

    /**
     * Registers the listener (once) and tells it the current state at once.
     */
    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
        notifyState(listener, NetworkConnectivityManager.isOnline(context));
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    private static void notifyState(NetworkStateReceiverListener listener, boolean online) {
        if (online) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }
}
