/*
 * Supplies BaseAttendanceWSAsyncTasks with the occupancy request URL and the parsing of its
 * answer.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.network.rest.parsers.DataParser;

/**
 * Fetches a camera's real-time occupancy.
 */
public class OccupancyWSAsyncTasks extends BaseAttendanceWSAsyncTasks {

    public OccupancyWSAsyncTasks(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected String getRequestUrl(String serverURL, long cameraId) {
        // The id is appended as decimal text, so camera 42 gives serverURL + OCCUPANCY_WS_REST_URL
        // + "42".
        return serverURL + Csts.OCCUPANCY_WS_REST_URL + cameraId;
    }

    @Override
    protected AttendanceInfo parseResponse(String jsonResponse) {
        // Null when the answer has no data or can't be read.
        return DataParser.parseData(jsonResponse, AttendanceInfo.class);
    }
}
