/*
 * Carries one stored record: ids, name and time span; being Serializable, it can go whole into an
 * Intent extra or Bundle.
 */
package com.tellelin.android.data;

import java.io.Serializable;

/**
 * A stored record (event recording). Dates are epoch milliseconds.
 */
public class RecordTO implements Serializable {
    private long recordId;
    private long cameraId;
    private String name;
    private long beginDate;
    private long endDate;

    public long getRecordId() {
        return recordId;
    }

    public long getCameraId() {
        return cameraId;
    }

    /**
     * Only the camera and the two dates have setters; recordId and name keep what the object was
     * built or deserialized with.
     */
    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    public String getName() {
        return name;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(long beginDate) {
        this.beginDate = beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
