package com.lanvirel.sfx100;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Where playback starts (live "npt" or replay "clock" range) and how RTP timestamps map to
 * seconds of that range.
 */
public class RTSPTime {

    private String rangeType = "npt";
    private String rangeFrom = "0.000";
    private long from;
    private long uFrom;
    private long rtpTime;
    private int rtpClock;

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(String rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    /**
     * Start of the range played, in seconds (npt seconds, or UTC seconds for a clock range).
     */
    public long getFrom() {
        return from;
    }

    public long getuFrom() {
        return uFrom;
    }

    public void setuFrom(long uFrom) {
        this.uFrom = uFrom;
    }

    public long getRtpTime() {
        return rtpTime;
    }

    public int getRtpClock() {
        return rtpClock;
    }

    public void setRtpClock(int rtpClock) {
        this.rtpClock = rtpClock;
    }

    /**
     * The value of the request's Range header, e.g. "npt=0.000-" or "clock=20240101T101500Z-".
     */
    public String getRange() {
        return rangeType + "=" + rangeFrom + "-";
    }

    /**
     * Reads the Range header of a PLAY reply ("npt=12.5-" or "clock=20240101T101500Z-").
     */
    void parseRange(String range) {
        int eq = range.indexOf('=');
        if (eq < 0) {
            return;
        }
        rangeType = range.substring(0, eq).trim();
        String start = range.substring(eq + 1);
        int dash = start.indexOf('-');
        if (dash >= 0) {
            start = start.substring(0, dash);
        }
        start = start.trim();
        if (start.isEmpty() || start.equals("now")) {
            return;
        }
        rangeFrom = start;
        try {
            if (rangeType.equalsIgnoreCase("clock")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                from = format.parse(start.substring(0, 15)).getTime() / 1000;
            } else {
                from = (long) Double.parseDouble(start);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the rtptime of the first stream listed in a PLAY reply's RTP-Info header.
     */
    void parseRtpInfo(String rtpInfo) {
        String first = rtpInfo.split(",")[0];
        for (String part : first.split(";")) {
            part = part.trim();
            if (part.startsWith("rtptime=")) {
                try {
                    rtpTime = Long.parseLong(part.substring(8).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }
}
