package com.tellelin.android.network.rest.responses.listeners;

/**
 * Listener of a camera output activation.
 */
public interface ActivateOutputWSListener {

    void onOutputActivatedSuccesfully();

    void onOutputActivatedFailure();
}
