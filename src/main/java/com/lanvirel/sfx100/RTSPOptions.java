package com.lanvirel.sfx100;

/**
 * OPTIONS, sent with the session as a keep-alive.
 */
class RTSPOptions extends RTSPCommand {

    @Override
    String getMethod() {
        return "OPTIONS";
    }
}
