/*
 * Gson-mapped pair naming a device and a resolution text. It is the base of HistoryEvent and the
 * JSON body of call-event updates.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

public class DeviceReference {
    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("resolution")
    private String resolution;

    public DeviceReference(String deviceId, String resolution) {
        this.deviceId = deviceId;
        this.resolution = resolution;
    }

    /**
     * Needed by HistoryEvent: it declares no constructor, so its default constructor calls this
     * one. HistoryEvent.copy relies on that as well.
     */
    public DeviceReference() {
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
