/*
 * Request body for the recording timeline of several cameras, given by id, between start and end,
 * with the URL types wanted. It has setters only.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;
import java.util.List;

/**
 * Body asking for the recording timeline of cameras between two dates.
 */
public class CameraTimeline {
    /**
     * Camera ids, not camera objects.
     */
    private List<Long> cameras;
    private Date start;
    private Date end;
    private List<CameraURLType> urlTypes;

    public void setCameras(List<Long> cameras) {
        this.cameras = cameras;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }
}
