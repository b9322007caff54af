/*
 * Accumulates the a= lines of one media section, each passed to parse without its "a=" prefix,
 * into a control string, rtpmap and fmtp maps and a frame rate. Lines without a colon and unknown
 * attribute names are skipped, and a repeated attribute overwrites the earlier values.
 */
package com.lanvirel.sfx100;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The "a=" lines of a media section: control, rtpmap (keys ENCODING, CLOCK, CHANNELS), fmtp
 * (upper-case keys) and frame rate.
 */
class MediaSubsessionAttributes {

    private String control = "";
    private final Map<String, String> rtpMap = new HashMap<>();
    private final Map<String, String> fmtp = new HashMap<>();
    private float frameRate;

    MediaSubsessionAttributes() {
        // CLOCK starts as "0" so it still parses as a number when the section has no rtpmap line.
        rtpMap.put("CLOCK", "0");
    }

    /**
     * Reads one attribute, the text after "a=".
     */
    void parse(String attribute) {
        int colon = attribute.indexOf(':');
        if (colon < 0) {
            return;
        }
        String name = attribute.substring(0, colon);
        String value = attribute.substring(colon + 1).trim();
        if (name.equals("control")) {
            control = value;
        } else if (name.equals("rtpmap")) {
            // <pt> <encoding>/<clock>[/<channels>]
            String[] enc = value.substring(value.indexOf(' ') + 1).split("/");
            // For "96 MPEG4-GENERIC/44100/2" the entries become ENCODING=MPEG4-GENERIC,
            // CLOCK=44100 and CHANNELS=2; without a channel field CHANNELS is "1".
            rtpMap.put("ENCODING", enc[0].toUpperCase(Locale.US));
            if (enc.length > 1) {
                rtpMap.put("CLOCK", enc[1].trim());
            }
            rtpMap.put("CHANNELS", enc.length > 2 ? enc[2].trim() : "1");
        } else if (name.equals("fmtp")) {
            // <pt> key=value;key=value
            for (String pair : value.substring(value.indexOf(' ') + 1).split(";")) {
                int eq = pair.indexOf('=');
                // A pair with no '=' or with an empty name is dropped; keys are upper-cased, so
                // "sprop-parameter-sets" is read back as SPROP-PARAMETER-SETS.
                if (eq > 0) {
                    fmtp.put(pair.substring(0, eq).trim().toUpperCase(Locale.US), pair.substring(eq + 1).trim());
                }
            }
        } else if (name.equals("framerate")) {
            try {
                // An unreadable rate leaves the previous value, 0 by default.
                frameRate = Float.parseFloat(value);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    String getControl() {
        return control;
    }

    Map<String, String> getRtpMap() {
        return rtpMap;
    }

    Map<String, String> getFmtp() {
        return fmtp;
    }

    float getFrameRate() {
        return frameRate;
    }
}
