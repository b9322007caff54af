package com.tellelin.android.data.enums;

/**
 * Kind of stream URL asked from the server. The name goes into URL paths and JSON bodies as it is,
 * so toString() is not overridden.
 */
public enum CameraURLType {
    RTSP,
    HTTP
}
