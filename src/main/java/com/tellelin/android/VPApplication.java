/*
 * Registers one NetworkStateReceiver for connectivity-change broadcasts when the process starts
 * and exposes it to the rest of the app. APP_ID and APP_VERSION repeat the build's application id
 * and version code as constants.
 */
package com.tellelin.android;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tellelin.android.network.NetworkStateReceiver;

/**
 * The application: identifies the app to the server and owns the receiver of connectivity
 * changes.
 */
public class VPApplication extends Application {
    public static final String APP_ID = BuildConfig.APPLICATION_ID;
    public static final int APP_VERSION = BuildConfig.VERSION_CODE;

    private NetworkStateReceiver networkStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built with the application itself, whose lifetime matches the registration.
        networkStateReceiver = new NetworkStateReceiver(this);
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public NetworkStateReceiver getNetworkStateReceiver() {
        return networkStateReceiver;
    }
}
