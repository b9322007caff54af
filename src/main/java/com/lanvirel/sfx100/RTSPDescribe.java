/*
 * Sends DESCRIBE asking for SDP, and from the reply records whether a credential challenge must be
 * answered and parses the description into a MediaSession.
 */
package com.lanvirel.sfx100;

import java.nio.charset.StandardCharsets;

/**
 * DESCRIBE: asks for the stream's SDP description.
 */
class RTSPDescribe extends RTSPCommand {

    private MediaSession mediaSession;
    private boolean needAuth;
    private String authHeader;

    @Override
    String getMethod() {
        return "DESCRIBE";
    }

    @Override
    protected void appendHeaders(StringBuilder sb) {
        sb.append("Accept: application/sdp\r\n");
    }

    @Override
    protected void handleResponse() {
        authHeader = headers.get("WWW-Authenticate");
        // needAuth stays false for a 401 that carries no WWW-Authenticate header.
        needAuth = status == 401 && authHeader != null;
        if (status == 200 && body != null) {
            // Stays null unless the reply is 200 with a body holding at least one m= section.
            mediaSession = MediaSession.parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    boolean isNeedAuth() {
        return needAuth;
    }

    /**
     * The challenge, without the header name.
     */
    String getAuthHeader() {
        return authHeader;
    }

    MediaSession getMediaSession() {
        return mediaSession;
    }
}
