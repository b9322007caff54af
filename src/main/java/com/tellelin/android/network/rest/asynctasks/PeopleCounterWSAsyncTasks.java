/*
 * Supplies BaseAttendanceWSAsyncTasks with the real-time people counter URL and reads the answer's
 * data as AttendanceInfo, the same type occupancy uses.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.network.rest.parsers.DataParser;

/**
 * Fetches a camera's real-time people counts.
 */
public class PeopleCounterWSAsyncTasks extends BaseAttendanceWSAsyncTasks {

    public PeopleCounterWSAsyncTasks(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected String getRequestUrl(String serverURL, long cameraId) {
        // The id is formatted into PEOPLE_COUNTER_WS_REALTIME_REQUEST, so that template decides
        // where it goes. A conversion that doesn't fit a long throws
        // IllegalFormatConversionException.
        return serverURL + Csts.PEOPLE_COUNTER_WS_REST_URL
                + String.format(Csts.PEOPLE_COUNTER_WS_REALTIME_REQUEST, cameraId);
    }

    @Override
    protected AttendanceInfo parseResponse(String jsonResponse) {
        // Null when the answer has no data or can't be read.
        return DataParser.parseData(jsonResponse, AttendanceInfo.class);
    }
}
