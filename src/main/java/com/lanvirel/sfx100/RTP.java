/*
 * Parses one RTP packet held in an okio Buffer. The constructor reads the fixed 12-byte header
 * from the front of the buffer, skips any CSRC list and header extension, and trims trailing
 * padding, so the buffer returned by getPayload holds only the payload. Header fields are kept in
 * fields. getTick turns the RTP timestamp into a time relative to the RTSPTime passed to
 * setRtspTime, which must be called first.
 */
package com.lanvirel.sfx100;

import java.io.IOException;

import okio.Buffer;

class RTP {
    private Buffer rtpData;
    private int headerLength;
    private int version;
    private boolean padding;
    private boolean extension;
    private int csrcCount;
    private boolean marker;
    private int pt;
    private int sequence;
    private long timestamp;
    private int ssrc;
    private RTSPTime rtspTime;

    public RTP(Buffer rtpData) {
        this.rtpData = rtpData;
        this.headerLength = 0;

        int first = rtpData.readByte() & 0xff;
        // The top two bits must be binary 10 (mask result 0x80) for the version to be recorded as
        // 2; any other value leaves 0.
        this.version = ((first & 0xC0) == 0x80) ? 1 : 0;
        this.version = this.version == 1 ? 2 : 0;
        this.padding = (first & 0x20) > 0;
        this.extension = (first & 0x10) > 0;
        this.csrcCount = (first & 0x0f);

        int second = rtpData.readByte() & 0xff;
        this.marker = (second & 0x80) > 0;
        this.pt = (second & 0x7f);

        this.sequence = (rtpData.readShort() & 0xffff);
        // This first addition counts the first 4 header bytes: the two flag bytes and the 16-bit
        // sequence number.
        this.headerLength += 4;


        // Masking into a long keeps the unsigned 32-bit timestamp positive, e.g. 0x80000000
        // becomes 2147483648 instead of a negative int.
        this.timestamp = (rtpData.readInt() & 0xFFFFFFFFL);
        this.headerLength += 4;


        this.ssrc = rtpData.readInt();
        this.headerLength += 4;


        if (this.csrcCount > 0) {
            try {
                // Each CSRC identifier is 4 bytes, so a count of 3 skips 12 bytes.
                rtpData.skip(4L * this.csrcCount);
            } catch (IOException ignored) {
            }

            this.headerLength += 4 * this.csrcCount;
        }

        if (this.extension) {

// Extension header word: 16 bits profile identifier, 16 bits extension length in 32bits words.
            long extensionHeaderLen = (rtpData.readInt() & 0xFFFFFFFFL);

            this.headerLength += 4;
// Skip extension len - 32bits words -> bytes
            long count = (extensionHeaderLen & 0xFFFFL) * 4;
            try {
                rtpData.skip(count);
            } catch (IOException ignored) {
            }

            this.headerLength += count;
        }

        // Padding: its last byte counts the bytes to drop from the payload's end.
        if (this.padding && rtpData.size() > 0) {
            Buffer payload = new Buffer();
            // Example: 100 bytes left with a last byte of 4 moves the first 96 bytes into a new
            // buffer, which replaces rtpData so the padding is dropped.
            rtpData.read(payload, rtpData.size() - (rtpData.getByte(rtpData.size() - 1) & 0xff));
            this.rtpData = payload;
        }
    }

    //Reads a big-endian 32 bits integer from the first 4 bytes
    private int ntohl(byte[] d) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result <<= 8;
            result |= d[i];
        }

        return result;
    }

    public Buffer getPayload() {
        return this.rtpData;
    }

    public int getPayloadType() {
        return this.pt;
    }

    /**
     * Subtracts the reference RTP time and divides by the clock rate; for an "npt" range the range
     * start is added, e.g. from 10, rtpTime 0, clock 90000 and timestamp 180000 give 12.
     */
    public long getTick() {
        if (this.rtspTime.getRangeType().equalsIgnoreCase("npt"))
            return this.rtspTime.getFrom() + ((this.timestamp - this.rtspTime.getRtpTime()) / this.rtspTime.getRtpClock());
        return (this.timestamp - this.rtspTime.getRtpTime()) / this.rtspTime.getRtpClock();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }
}
