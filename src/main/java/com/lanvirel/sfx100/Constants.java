package com.lanvirel.sfx100;

/**
 * Values shared by the RTSP clients.
 */
public interface Constants {

    enum RTSPState {
        STOPPED,
        STARTED,
        RESTARTING,
        PLAYING,
        PAUSING,
        PAUSED
    }
}
