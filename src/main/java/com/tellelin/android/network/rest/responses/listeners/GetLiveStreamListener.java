package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.LiveStreamCameraTO;

/**
 * Listener of a live stream URL request.
 */
public interface GetLiveStreamListener {

    void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO liveStreamCamera);

    void onLiveStreamRetrievedFailure();
}
