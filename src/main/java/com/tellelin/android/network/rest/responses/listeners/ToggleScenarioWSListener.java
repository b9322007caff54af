package com.tellelin.android.network.rest.responses.listeners;

import android.support.annotation.NonNull;

/**
 * Listener of scenario activation and deactivation; key is the scenario's preference key.
 */
public interface ToggleScenarioWSListener {

    void onScenariosActivedSuccessfully(@NonNull String key);

    void onScenariosDeactivedSuccessfully(@NonNull String key);

    void onActivateFailure(@NonNull String key);

    void onDeactivateFailure(@NonNull String key);
}
