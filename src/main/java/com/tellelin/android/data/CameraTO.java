/*
 * Read-only view of a camera, with its status and advanced settings nested as separate objects.
 * Both nested types are Serializable, so they serialize along with the camera. There are no
 * setters, so the values come from whatever fills the fields directly.
 */
package com.tellelin.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera as the server describes it.
 */
public class CameraTO implements Serializable {
    private long cameraId;
    private String name;
    private String location;
    private CameraStatusTO status;
    private boolean ptzCompatible;
    private boolean audioOutputEnabled;
    private boolean audioInputEnabled;
    private CameraAdvancedTO cameraAdvanced;
    /** Names of the video applications the camera runs, e.g. "HEATMAP". */
    private List<String> applications = new ArrayList<>();

    public long getCameraId() {
        return cameraId;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public CameraStatusTO getStatus() {
        return status;
    }

    public boolean isPtzCompatible() {
        return ptzCompatible;
    }

    public boolean isAudioOutputEnabled() {
        return audioOutputEnabled;
    }

    public boolean isAudioInputEnabled() {
        return audioInputEnabled;
    }

    public CameraAdvancedTO getCameraAdvanced() {
        return cameraAdvanced;
    }

    public List<String> getApplications() {
        return applications;
    }
}
