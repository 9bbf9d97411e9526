package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.net.CloudDevice;

/**
 * A device edit: the device and its config before (primary) and after (secondary) the edit, with
 * the selection whose user and device the update goes out for.
 */
public class DeviceDetailsState {
    private final CloudDevice primaryDevice;
    private final CloudDevice secondaryDevice;
    private final DeviceConfigUpdate primaryMeasurement;
    private final DeviceConfigUpdate secondaryMeasurement;
    private DeviceViewModel.DeviceSelection listener;

    public DeviceDetailsState(CloudDevice primaryDevice, CloudDevice secondaryDevice,
                              DeviceConfigUpdate primaryMeasurement, DeviceConfigUpdate secondaryMeasurement) {
        this.primaryDevice = primaryDevice;
        this.secondaryDevice = secondaryDevice;
        this.primaryMeasurement = primaryMeasurement;
        this.secondaryMeasurement = secondaryMeasurement;
    }

    public CloudDevice getPrimaryDevices() {
        return primaryDevice;
    }

    public CloudDevice getSecondaryDevices() {
        return secondaryDevice;
    }

    public DeviceConfigUpdate getPrimaryMeasurement() {
        return primaryMeasurement;
    }

    public DeviceConfigUpdate getSecondaryMeasurement() {
        return secondaryMeasurement;
    }

    public DeviceViewModel.DeviceSelection getListener() {
        return listener;
    }

    public void setListener(DeviceViewModel.DeviceSelection listener) {
        this.listener = listener;
    }
}
