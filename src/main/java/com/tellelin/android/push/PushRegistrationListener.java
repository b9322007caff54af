package com.tellelin.android.push;

import com.tellelin.android.data.MobileDeviceTO;

/**
 * Listener of a push device registration.
 */
public interface PushRegistrationListener {

    void onPushRegistrationSuccess(MobileDeviceTO mobileDeviceTO);

    void onPushRegistrationFailure();
}
