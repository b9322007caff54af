package com.tellelin.android.data;

/**
 * Real-time figures of a people counter or occupancy camera.
 */
public class AttendanceInfo {
    private int peopleIn;
    private int peopleOut;
    private int occupancy;

    public int getPeopleIn() {
        return peopleIn;
    }

    public int getPeopleOut() {
        return peopleOut;
    }

    public int getOccupancy() {
        return occupancy;
    }
}
