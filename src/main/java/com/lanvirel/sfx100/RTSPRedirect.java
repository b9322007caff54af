package com.lanvirel.sfx100;

/**
 * A REDIRECT sent by the server: the stream moved (its Location header), this session ends.
 */
class RTSPRedirect extends RTSPCommand {

    @Override
    String getMethod() {
        return "REDIRECT";
    }
}
