/*
 * Serializable holder of a camera's ConnectionStatus, reached from CameraTO through getStatus; the
 * field is null until it is set.
 */
package com.tellelin.android.data;

import java.io.Serializable;

/**
 * Status part of a {@link CameraTO}.
 */
public class CameraStatusTO implements Serializable {
    private ConnectionStatus connectionStatus;

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
