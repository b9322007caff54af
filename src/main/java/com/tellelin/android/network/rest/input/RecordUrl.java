/*
 * Request body for the playback URL of one record chunk, named by record id and its begin and end
 * dates. It carries a single URL type rather than the list the chunk requests carry.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

/**
 * Body asking for the playback URL of one record chunk.
 */
public class RecordUrl {
    /**
     * A primitive, so it reads 0 when never set.
     */
    private long recordId;
    private Date beginDate;
    private Date endDate;
    private CameraURLType urlType;
    private Csts.CommunicationType comType;

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setUrlType(CameraURLType urlType) {
        this.urlType = urlType;
    }

    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }
}
