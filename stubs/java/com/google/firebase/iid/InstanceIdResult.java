/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID, a Google service that is not
 * rebuilt here): the result of FirebaseInstanceId.getInstanceId(), carrying the device's push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The token the push service delivers messages to. */
    String getToken();
}
