/*
 * One span listed by CameraTimelineTO, given as begin and end dates and the CameraURLType used to
 * play it back; the fields are read-only.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.CameraURLType;

import java.io.Serializable;
import java.util.Date;

/**
 * One recorded time span that can be played back.
 */
public class PlayBackChunkTO implements Serializable {
    private CameraURLType urlType;
    private Date beginDate;
    private Date endDate;

    public CameraURLType getUrlType() {
        return urlType;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
