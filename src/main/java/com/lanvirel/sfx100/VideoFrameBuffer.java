package com.lanvirel.sfx100;

/**
 * One H.264 NAL unit in Annex-B form (start code first), as a decoder takes it.
 */
public class VideoFrameBuffer {

    private final byte[] data;
    private final boolean keyFrame;
    private final long timestamp;
    private final long tick;

    VideoFrameBuffer(byte[] data, boolean keyFrame, long timestamp, long tick) {
        this.data = data;
        this.keyFrame = keyFrame;
        this.timestamp = timestamp;
        this.tick = tick;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    /**
     * The RTP timestamp (90 kHz for video).
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The position in whole seconds.
     */
    public long getTick() {
        return tick;
    }
}
