package com.tellelin.android.data.enums;

/**
 * Kind of the camera's output (relay).
 */
public enum OutputType {
    NONE,
    PULSE_OPEN,
    PULSE_CLOSED
}
