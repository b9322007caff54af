package com.tellelin.android.data;

import com.tellelin.android.data.enums.CameraURLType;

/**
 * Live stream descriptor of a camera: its URL, the port used on the LAN and whether the camera is
 * reached over the WAN.
 */
public class LiveStreamCameraTO {
    private long cameraId;
    private CameraURLType urlType;
    private String url;
    private int port;
    private boolean wan;

    public long getCameraId() {
        return cameraId;
    }

    public CameraURLType getUrlType() {
        return urlType;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public boolean isWan() {
        return wan;
    }
}
