package com.tellelin.android.player;

/**
 * Listener of manual recording start and stop.
 */
public interface RecordingServiceListener {

    void handleRecordStart(boolean success);

    void handleRecordStop(boolean success);
}
