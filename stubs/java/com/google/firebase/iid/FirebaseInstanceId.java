/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, a Google service that is not
 * rebuilt here; the served Firebase artifacts need AndroidX and a Google backend). The token is made on the
 * device from a random UUID the first time it is asked for and kept for the life of the process; it is handed
 * out through a real play-services Task (com.google.android.gms.tasks), as the app expects.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Completes with this device's token; the same token on every call. */
    public Task<InstanceIdResult> getInstanceId() {
        final String current;
        synchronized (this) {
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
            }
            current = token;
        }
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
        return source.getTask();
    }
}
