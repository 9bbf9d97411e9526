package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.presentation.roommeasuring.MeasurementUnit;

/**
 * Snapshot built by DeviceStateMerger.combine. Holds the device, its configuration and the unit
 * read from preferences at that moment; no field changes after construction.
 */
public class DeviceState {
    private Device device;
    private DeviceConfigUpdate config;
    private MeasurementUnit unit;

    public DeviceState(Device device, DeviceConfigUpdate config, MeasurementUnit unit) {
        this.device = device;
        this.config = config;
        this.unit = unit;
    }

    public DeviceConfigUpdate getConfig() {
        return config;
    }

    public Device getDevice() {
        return device;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }
}
