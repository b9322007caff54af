package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.CameraTimelineTO;

import java.util.Date;

/**
 * Listener of a timeline request. A failure arrives as success with a null timeline.
 */
public interface GetTimelineListener {

    void onTimelineRetrievedSuccessfully(CameraTimelineTO timeline, Date start, Date end);
}
