/*
 * Holds one SDP media section: its lower-cased media type, the payload type from its m= line (-1
 * when unreadable), and an attribute set that fills as its a= lines are parsed.
 */
package com.lanvirel.sfx100;

/**
 * One media section ("m=" line) of an SDP description.
 */
class MediaSubsession {

    private final String mediaType;
    private final int payloadType;
    private final MediaSubsessionAttributes attributes = new MediaSubsessionAttributes();

    MediaSubsession(String mediaType, int payloadType) {
        this.mediaType = mediaType;
        this.payloadType = payloadType;
    }

    String getMediaType() {
        return mediaType;
    }

    int getPayloadType() {
        return payloadType;
    }

    MediaSubsessionAttributes getAttributes() {
        return attributes;
    }
}
