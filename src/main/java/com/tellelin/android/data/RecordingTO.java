package com.tellelin.android.data;

/**
 * Answer to a manual recording start or stop.
 */
public class RecordingTO {
    private long cameraId;
    private boolean recording;

    public long getCameraId() {
        return cameraId;
    }

    public boolean isRecording() {
        return recording;
    }
}
