package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to a pairing: the id of the device the pairing code belongs to.
 */
public class DeviceIdResponse {
    @SerializedName("deviceId")
    private String deviceId;

    public String getId() {
        return deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
