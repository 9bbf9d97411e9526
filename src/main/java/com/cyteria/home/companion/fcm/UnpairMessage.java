/*
 * Payload shared by parsed unpair messages, whose type is unpair, and by MessageHandler's manual
 * unpairs, whose type is manual_unpair and whose device name and old status are null.
 */
package com.cyteria.home.companion.fcm;

import java.io.Serializable;

public class UnpairMessage implements Serializable {

    private String type;
    private String deviceId;
    private String oldStatus;
    private String timestamp;
    private String deviceName;

    public UnpairMessage(String type, String deviceId, String oldStatus, String timestamp, String deviceName) {
        this.type = type;
        this.deviceId = deviceId;
        this.oldStatus = oldStatus;
        this.timestamp = timestamp;
        this.deviceName = deviceName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getType() {
        return type;
    }
}
