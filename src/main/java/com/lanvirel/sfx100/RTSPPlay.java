package com.lanvirel.sfx100;

/**
 * PLAY from the range of its RTSPTime; the reply gives the range played and the RTP time of its
 * start.
 */
class RTSPPlay extends RTSPCommand {

    private RTSPTime rtspTime;

    @Override
    String getMethod() {
        return "PLAY";
    }

    void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }

    RTSPTime getRtspTime() {
        if (rtspTime == null) {
            rtspTime = new RTSPTime();
        }
        return rtspTime;
    }

    @Override
    protected void appendHeaders(StringBuilder sb) {
        sb.append("Range: ").append(getRtspTime().getRange()).append("\r\n");
    }

    @Override
    protected void handleResponse() {
        if (headers.containsKey("Range")) {
            getRtspTime().parseRange(headers.get("Range"));
        }
        if (headers.containsKey("RTP-Info")) {
            getRtspTime().parseRtpInfo(headers.get("RTP-Info"));
        }
    }
}
