package com.lanvirel.sfx100;

import okio.Buffer;

/**
 * An H.264 NAL unit being rebuilt from RTP payloads.
 */
class NALU {

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final Buffer data = new Buffer();
    private int nri;
    private int type;
    private long timestamp;
    private long tick;
    private MediaSession session;

    /**
     * @param payload    the NAL unit (header byte first), or for a fragment its payload
     * @param headerByte for a fragment, the NAL header rebuilt from the FU indicator and header
     * @param fragment   whether the payload is the first fragment of a unit
     */
    NALU(byte[] payload, int headerByte, boolean fragment) {
        if (fragment) {
            data.writeByte(headerByte);
        }
        data.write(payload);
    }

    void appendData(byte[] payload) {
        data.write(payload);
    }

    void setNri(int nri) {
        this.nri = nri;
    }

    void setType(int type) {
        this.type = type;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTick(long tick) {
        this.tick = tick;
    }

    void setSession(MediaSession session) {
        this.session = session;
    }

    /**
     * An IDR slice (type 5), read from the unit's own header byte.
     */
    boolean isKeyFrame() {
        return data.size() > 0 && (data.getByte(0) & 0x1f) == 5;
    }

    VideoFrameBuffer getSampleBuffer() {
        Buffer out = new Buffer();
        out.write(START_CODE);
        data.copyTo(out, 0, data.size());
        return new VideoFrameBuffer(out.readByteArray(), isKeyFrame(), timestamp, tick);
    }
}
