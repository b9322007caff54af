/*
 * Holds the two push switches and converts between them and the server's notification type names.
 * The Collection constructor reads names into switches, and toStringSet writes switches back to
 * names. The role-list constructor instead asks PushManager which switches the roles permit.
 * Equality and hash depend only on the two switches.
 */
package com.tellelin.android.data;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.push.PushManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The two push switches (camera connection status, aid detections) and their form as the set of
 * notification type names the server knows.
 */
public class PushSettingsDTO {
    private boolean cameraConnectionStatus;
    private boolean aidDetections;

    public PushSettingsDTO() {
    }

    /**
     * Default settings for a user: each switch is on when one of the roles allows it.
     */
    public PushSettingsDTO(List<Csts.VP_ROLE> roles) {
        // A null list leaves both switches off.
        if (roles != null) {
            cameraConnectionStatus = PushManager.isAllowedForCameraStatusPush(roles);
            aidDetections = PushManager.isAllowedForAidDetectionPush(roles);
        }
    }

    /**
     * Settings from notification type names.
     */
    public PushSettingsDTO(Collection<String> notificationTypes) {
        if (notificationTypes != null) {
            // Any one of the four camera names turns the switch on, so a set holding only
            // ITEM_CAMERA_UP comes back from toStringSet with all four names.
            cameraConnectionStatus = notificationTypes.contains(PushManager.ITEM_CAMERA_UP)
                    || notificationTypes.contains(PushManager.ITEM_CAMERA_DOWN)
                    || notificationTypes.contains(PushManager.ITEM_CAMERA_EDGE_ERROR)
                    || notificationTypes.contains(PushManager.ITEM_CAMERA_EDGE_OK);
            aidDetections = notificationTypes.contains(PushManager.ITEM_GENERIC_AID);
        }
    }

    /**
     * @return the notification type names the switches stand for
     */
    public Set<String> toStringSet() {
        // Builds a new set on each call; with both switches off it is empty.
        Set<String> types = new HashSet<>();
        if (cameraConnectionStatus) {
            types.add(PushManager.ITEM_CAMERA_UP);
            types.add(PushManager.ITEM_CAMERA_DOWN);
            types.add(PushManager.ITEM_CAMERA_EDGE_ERROR);
            types.add(PushManager.ITEM_CAMERA_EDGE_OK);
        }
        if (aidDetections) {
            types.add(PushManager.ITEM_GENERIC_AID);
        }
        return types;
    }

    public boolean isCameraConnectionStatus() {
        return cameraConnectionStatus;
    }

    public void setCameraConnectionStatus(boolean cameraConnectionStatus) {
        this.cameraConnectionStatus = cameraConnectionStatus;
    }

    public boolean isAidDetections() {
        return aidDetections;
    }

    public void setAidDetections(boolean aidDetections) {
        this.aidDetections = aidDetections;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also rejects null, and it lets subclasses compare equal when the
        // two switches match.
        if (!(o instanceof PushSettingsDTO)) {
            return false;
        }
        PushSettingsDTO other = (PushSettingsDTO) o;
        return cameraConnectionStatus == other.cameraConnectionStatus && aidDetections == other.aidDetections;
    }

    @Override
    public int hashCode() {
        // Each of the four switch combinations gets its own value from 0 to 3; for example, both
        // switches on gives 3.
        return (cameraConnectionStatus ? 2 : 0) + (aidDetections ? 1 : 0);
    }
}
