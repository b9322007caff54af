/*
 * Two success and failure pairs, one for a record's chunks and one for a chunk's playback URL. The
 * failure callbacks carry no cause.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordUrlTO;

/**
 * Listener of the record playback requests.
 */
public interface GetRecordChunksListener {

    void onRecordChunksRetrievedSuccessfully(RecordChunksTO recordChunks);

    void onRecordChunksRetrievedFailure();

    void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrl);

    void onRecordChunksUrlRetrievedFailure();
}
