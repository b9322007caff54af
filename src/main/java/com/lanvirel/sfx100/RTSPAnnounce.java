package com.lanvirel.sfx100;

import java.nio.charset.StandardCharsets;

/**
 * An ANNOUNCE sent by the server: a new description of the stream.
 */
class RTSPAnnounce extends RTSPCommand {

    private MediaSession mediaSession;

    @Override
    String getMethod() {
        return "ANNOUNCE";
    }

    @Override
    protected void handleResponse() {
        if (body != null) {
            mediaSession = MediaSession.parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    MediaSession getMediaSession() {
        return mediaSession != null ? mediaSession : new MediaSession();
    }
}
