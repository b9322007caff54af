package com.lanvirel.sfx100;

/**
 * PAUSE. The position reached becomes the start of the next PLAY.
 */
class RTSPPause extends RTSPCommand {

    private RTSPTime rtspTime;

    @Override
    String getMethod() {
        return "PAUSE";
    }

    void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }

    @Override
    protected void appendHeaders(StringBuilder sb) {
        if (rtspTime != null && "npt".equalsIgnoreCase(rtspTime.getRangeType())) {
            rtspTime.setRangeFrom(rtspTime.getuFrom() + ".000");
        }
    }
}
