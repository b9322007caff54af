/*
 * Request body for all chunks of one record, named by record id, with the URL types and
 * communication type wanted. It is filled through setters only.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.List;

/**
 * Body asking for the chunks of a record.
 */
public class RecordRecordChunks {
    /**
     * A primitive, so it reads 0 when never set.
     */
    private long recordId;
    private List<CameraURLType> urlTypes;
    private Csts.CommunicationType comType;

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }

    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }
}
