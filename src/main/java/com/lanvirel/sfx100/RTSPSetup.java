package com.lanvirel.sfx100;

/**
 * SETUP of one track, its RTP and RTCP interleaved on the RTSP connection.
 */
class RTSPSetup extends RTSPCommand {

    private int idx;

    @Override
    String getMethod() {
        return "SETUP";
    }

    void setIdx(int idx) {
        this.idx = idx;
    }

    @Override
    protected void appendHeaders(StringBuilder sb) {
        sb.append(String.format("Transport: RTP/AVP/TCP;unicast;interleaved=%d-%d\r\n", 2 * idx, 2 * idx + 1));
    }

    /**
     * The session id of the reply (without its timeout), else the one sent.
     */
    String getSession() {
        String value = headers.get("Session");
        if (value == null) {
            return session;
        }
        int semi = value.indexOf(';');
        return semi < 0 ? value : value.substring(0, semi).trim();
    }
}
