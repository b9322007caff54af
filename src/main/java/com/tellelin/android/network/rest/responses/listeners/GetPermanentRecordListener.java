package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordUrlTO;

/**
 * Listener of the permanent recording requests. Failures arrive as success with null.
 */
public interface GetPermanentRecordListener {

    void onPermanentRecordRetrievedSuccessfully(RecordChunksTO recordChunks);

    void onPermanentRecordUrlRetrievedSuccessfully(RecordUrlTO recordUrl);
}
