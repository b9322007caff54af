/*
 * Read-only overlay record: an id, a name and its content, with getters only.
 */
package com.tellelin.android.data;

/**
 * An overlay definition.
 */
public class OverlayTO {
    private long overlayId;
    private String name;
    private String content;

    public long getOverlayId() {
        return overlayId;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
