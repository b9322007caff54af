package com.tellelin.android.data;

/**
 * What a player needs to open a stream.
 */
public class StreamingParamsDTO {
    private final String url;
    private final int port;

    public StreamingParamsDTO(String url, int port) {
        this.url = url;
        this.port = port;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }
}
