package com.tellelin.android.network.rest.responses.listeners;

/**
 * Listener of an audio output URL request.
 */
public interface OutputURLWSListener {

    void onAudioOutputURLRetrievedSuccesfully(String url);

    void onAudioOutputURLRetrievedFailure();
}
