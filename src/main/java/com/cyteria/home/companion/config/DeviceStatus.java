/*
 * Holds a device's connection state as three nullable values read from JSON, with value equality
 * over them.
 */
package com.cyteria.home.companion.config;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * The device's connection flags and signal strength. Any of them may be missing, so they are
 * boxed.
 */
public class DeviceStatus {
    @SerializedName("connected")
    private Boolean connected;
    @SerializedName("active")
    private Boolean active;
    @SerializedName("rssi")
    private Integer rssi;

    public DeviceStatus(Boolean connected, Boolean active, Integer rssi) {
        this.connected = connected;
        this.active = active;
        this.rssi = rssi;
    }

    public Boolean getConnected() {
        return connected;
    }

    public Boolean getActive() {
        return active;
    }

    public Integer getRssi() {
        return rssi;
    }

    /**
     * Equal only for the exact same class, so a DeviceSettings never equals a DeviceStatus with
     * the same values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceStatus that = (DeviceStatus) o;
        // Objects.equals counts two nulls as equal, so two statuses both missing rssi still match.
        return Objects.equals(connected, that.connected) && Objects.equals(active, that.active) && Objects.equals(rssi, that.rssi);
    }
}
