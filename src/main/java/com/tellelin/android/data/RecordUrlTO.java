package com.tellelin.android.data;

/**
 * Playback URL of one chunk.
 */
public class RecordUrlTO {
    private String url;

    public String getUrl() {
        return url;
    }
}
