/*
 * Payload of status messages, built by DeviceMessage.parse from flat push data keys; every field,
 * timestamp included, stays the raw string. Notification code reads status and device name, while
 * old status and device id are only stored.
 */
package com.cyteria.home.companion.fcm;

import java.io.Serializable;

public class StatusMessage implements Serializable {

    private String oldStatus;
    private String deviceId;
    private String status;
    private String timestamp;
    private String deviceName;

    public StatusMessage(String oldStatus, String deviceId, String status, String timestamp, String deviceName) {
        this.oldStatus = oldStatus;
        this.deviceId = deviceId;
        this.status = status;
        this.timestamp = timestamp;
        this.deviceName = deviceName;
    }

    public String getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
