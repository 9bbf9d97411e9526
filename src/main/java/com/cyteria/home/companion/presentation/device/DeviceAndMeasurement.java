package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * The two successful results of a device edit: the renamed device and its saved config.
 */
public class DeviceAndMeasurement {
    private final Result<PairedDevice> deviceResource;
    private final Result<DeviceConfigUpdate> measurementResource;

    public DeviceAndMeasurement(Result<PairedDevice> deviceResource, Result<DeviceConfigUpdate> measurementResource) {
        this.deviceResource = deviceResource;
        this.measurementResource = measurementResource;
    }

    public Result<PairedDevice> getDeviceResource() {
        return deviceResource;
    }

    public Result<DeviceConfigUpdate> getMeasurementResource() {
        return measurementResource;
    }
}
