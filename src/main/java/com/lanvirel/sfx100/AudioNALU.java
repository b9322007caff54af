/*
 * Carries one AAC access unit's bytes and the RTP timestamp set after construction;
 * getSampleBuffer wraps the same array, not a copy, in an AudioFrameBuffer with that timestamp.
 */
package com.lanvirel.sfx100;

/**
 * One AAC access unit taken from an RTP payload.
 */
class AudioNALU {

    private final byte[] data;
    private long timestamp;
    private MediaSession session;

    AudioNALU(byte[] data) {
        this.data = data;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setSession(MediaSession session) {
        this.session = session;
    }

    AudioFrameBuffer getSampleBuffer() {
        return new AudioFrameBuffer(data, timestamp);
    }
}
