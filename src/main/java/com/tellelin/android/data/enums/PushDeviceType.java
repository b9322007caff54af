package com.tellelin.android.data.enums;

/**
 * Platform of a device registered for push notifications.
 */
public enum PushDeviceType {
    ANDROID
}
