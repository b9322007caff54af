/*
 * Request body for a camera's permanent recording chunks between two dates, set through setters
 * only. If it is written with Gson, the field names become the JSON keys and unset references are
 * left out.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;
import java.util.List;

/**
 * Body asking for the permanent recording chunks of a camera between two dates.
 */
public class CameraPermanentRecordChunks {
    /**
     * A primitive, so it reads 0 when never set.
     */
    private long cameraId;
    private Date beginDate;
    private Date endDate;
    private List<CameraURLType> urlTypes;
    private Csts.CommunicationType comType;

    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }

    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }
}
