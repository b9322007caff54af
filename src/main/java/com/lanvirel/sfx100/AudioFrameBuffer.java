package com.lanvirel.sfx100;

/**
 * One raw AAC access unit.
 */
public class AudioFrameBuffer {

    private final byte[] data;
    private final long timestamp;

    AudioFrameBuffer(byte[] data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The RTP timestamp, in units of the audio clock.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
