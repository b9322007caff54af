/*
 * Callback pair for an activable scenarios request. Success carries a list marked non-null;
 * failure carries no cause.
 */
package com.tellelin.android.network.rest.responses.listeners;

import android.support.annotation.NonNull;

import com.tellelin.android.data.ScenarioTO;

import java.util.List;

/**
 * Listener of an activable scenarios request.
 */
public interface GetActivableScenariosWSListener {

    void onGetActivableScenariosSuccesfully(@NonNull List<ScenarioTO> scenarios);

    void onGetActivableScenariosFailure();
}
