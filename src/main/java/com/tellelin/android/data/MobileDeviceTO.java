/*
 * Describes one device registered for push notifications. The setters fill the fields, and
 * deviceId is the only value with a getter. toPushSettingsDTO turns the stored notification type
 * names into the two on/off switches.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.PushDeviceType;

import java.util.Set;

/**
 * A device registered for push notifications, as sent to and returned by the server.
 */
public class MobileDeviceTO {
    private long deviceId;
    private boolean alertAvailable;
    private String appId;
    private String appVersion;
    private String deviceModel;
    private String deviceName;
    private String osVersion;
    private PushDeviceType deviceType;
    private String registrationId;
    /**
     * May be null; the PushSettingsDTO constructor then leaves both switches off.
     */
    private Set<String> notificationTypes;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setAlertAvailable(boolean alertAvailable) {
        this.alertAvailable = alertAvailable;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceType(PushDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setNotificationTypes(Set<String> notificationTypes) {
        this.notificationTypes = notificationTypes;
    }

    /**
     * @return the switches that the notification types stand for
     */
    public PushSettingsDTO toPushSettingsDTO() {
        // A Set<String> is not a List, so this call picks the Collection constructor. Example: a
        // set holding only ITEM_GENERIC_AID gives aid detections on and camera connection status
        // off.
        return new PushSettingsDTO(notificationTypes);
    }
}
