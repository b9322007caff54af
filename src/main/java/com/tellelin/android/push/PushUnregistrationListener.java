package com.tellelin.android.push;

/**
 * Listener of a push device unregistration.
 */
public interface PushUnregistrationListener {

    void onUnregisterPushDeviceDoneSuccessfully();

    void onUnregisterPushDeviceError();
}
