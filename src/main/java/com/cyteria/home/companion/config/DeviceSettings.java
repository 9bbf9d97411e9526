package com.cyteria.home.companion.config;

/**
 * The settings part of a device configuration: the same three values as DeviceStatus, which the
 * device screen shows from it.
 */
public class DeviceSettings extends DeviceStatus {
    public DeviceSettings() {
        this(null, null, null);
    }

    public DeviceSettings(Boolean connected, Boolean active, Integer rssi) {
        super(connected, active, rssi);
    }
}
