/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, a Google service that is
 * not rebuilt here): a data message, built from the key/value strings of its data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /** A message whose data payload holds the bundle's string values. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                map.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    /** The data payload; empty for a message without data. */
    public Map<String, String> getData() {
        return data;
    }
}
