package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.presentation.roommeasuring.MeasurementUnit;

/**
 * Snapshot built by DeviceRename.combineSettings. Holds the device, its configuration and the unit
 * read from preferences at that moment; no field changes after construction.
 */
public class DeviceState {
    private Device device;
    private DeviceConfigUpdate auth;
    private MeasurementUnit roomStatus;

    public DeviceState(Device device, DeviceConfigUpdate auth, MeasurementUnit roomStatus) {
        this.device = device;
        this.auth = auth;
        this.roomStatus = roomStatus;
    }

    public DeviceConfigUpdate getAuth() {
        return auth;
    }

    public Device getDevice() {
        return device;
    }

    public MeasurementUnit getRoomStatus() {
        return roomStatus;
    }
}
