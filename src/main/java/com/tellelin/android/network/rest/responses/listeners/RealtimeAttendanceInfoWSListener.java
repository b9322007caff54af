package com.tellelin.android.network.rest.responses.listeners;

import android.support.annotation.NonNull;

import com.tellelin.android.data.AttendanceInfo;

/**
 * Interface allowing to notify the calling instance when the getRealTime data call is finished
 */
public interface RealtimeAttendanceInfoWSListener {

    /**
     * Method called when getRealTimeData was a success
     *
     * @param attendanceInfo the response
     */
    void onGetRealTimeDataSuccessfully(@NonNull AttendanceInfo attendanceInfo);

    /**
     * Method called when getRealTimeData did not complete successfully
     */
    void onGetRealTimeDataFailure();
}
