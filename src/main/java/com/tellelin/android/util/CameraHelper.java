package com.tellelin.android.util;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;

/**
 * Tells which video applications a camera runs.
 */
public class CameraHelper {

    public static boolean hasOccupancy(CameraTO camera) {
        return camera.getApplications().contains(Csts.APPLICATION_OCCUPANCY);
    }

    public static boolean hasPeopleCounterOrOccupancy(CameraTO camera) {
        return camera.getApplications().contains(Csts.APPLICATION_PEOPLE_COUNTER) || hasOccupancy(camera);
    }
}
