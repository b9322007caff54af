/*
 * Request body for one permanent chunk's playback URL, built through setters only. With Gson the
 * field names are the JSON keys, so renaming one changes the body.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

/**
 * Body asking for the playback URL of one permanent recording chunk.
 */
public class CameraPermanentRecordUrl {
    /**
     * 0 unless set; the other fields stay null.
     */
    private long cameraId;
    private CameraURLType urlType;
    private Date beginDate;
    private Date endDate;
    private Csts.CommunicationType comType;

    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    public void setUrlType(CameraURLType urlType) {
        this.urlType = urlType;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }
}
