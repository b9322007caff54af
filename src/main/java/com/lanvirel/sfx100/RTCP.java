package com.lanvirel.sfx100;

import okio.Buffer;

/**
 * A compound RTCP packet; only whether it holds a BYE (packet type 203) matters.
 */
class RTCP {

    private static final int BYE = 203;

    private boolean bye;

    RTCP(Buffer data) {
        byte[] bytes = data.readByteArray();
        int pos = 0;
        // Each packet: V/P/count, packet type, length in 32-bit words minus one
        while (pos + 4 <= bytes.length && (bytes[pos] & 0xC0) == 0x80) {
            if ((bytes[pos + 1] & 0xff) == BYE) {
                bye = true;
            }
            pos += 4 * ((((bytes[pos + 2] & 0xff) << 8) | (bytes[pos + 3] & 0xff)) + 1);
        }
    }

    boolean isBye() {
        return bye;
    }
}
