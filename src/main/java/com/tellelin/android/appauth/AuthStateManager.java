/*
 * Keeps one process-wide AuthState in memory. It is loaded lazily from SharedPreferences on the
 * first getCurrent call and written back in full by each replace. The update methods fold an
 * authorization or token response, or its error, into the current state and then persist it
 * through replace. This keeps memory and storage matched after each step.
 */
package com.tellelin.android.appauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the AppAuth {@link AuthState} of the session, stored as JSON in private SharedPreferences
 * so that it survives restarts.
 */
public class AuthStateManager {
    private static final String TAG = AuthStateManager.class.getSimpleName();
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager instance;

    private final SharedPreferences prefs;
    private AuthState current;

    private AuthStateManager(Context context) {
        prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived instance does not hold on to the
            // caller's context.
            instance = new AuthStateManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The stored state; a new, unauthorized one when nothing is stored.
     */
    @NonNull
    public synchronized AuthState getCurrent() {
        if (current == null) {
            // Read only once; later calls return the same cached object, which the update methods
            // change in place.
            current = readState();
        }
        return current;
    }

    @NonNull
    public synchronized AuthState replace(@NonNull AuthState state) {
        // commit writes before it returns, so the state is stored before the cache changes and
        // before callers see it.
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
        current = state;
        return state;
    }

    @NonNull
    public AuthState updateAfterAuthorization(@Nullable AuthorizationResponse response, @Nullable AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    @NonNull
    public AuthState updateAfterTokenResponse(@Nullable TokenResponse response, @Nullable AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    private AuthState readState() {
        String json = prefs.getString(KEY_STATE, null);
        if (json != null) {
            try {
                return AuthState.jsonDeserialize(json);
            } catch (JSONException e) {
                // The unreadable JSON stays stored until the next replace overwrites it.
                Log.w(TAG, "Stored auth state could not be read, starting a new one", e);
            }
        }
        return new AuthState();
    }
}
