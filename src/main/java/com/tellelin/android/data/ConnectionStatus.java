package com.tellelin.android.data;

/**
 * Connection state of a camera as the server reports it.
 */
public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
