/*
 * Pairs the result of a device update with the result of its config update so both travel as one
 * value; each reference is set once in the constructor.
 */
package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * The two successful results of a device edit: the renamed device and its saved config.
 */
public class DeviceAndConfig {
    private final Result<PairedDevice> deviceResource;
    private final Result<DeviceConfigUpdate> configResource;

    public DeviceAndConfig(Result<PairedDevice> deviceResource, Result<DeviceConfigUpdate> configResource) {
        this.deviceResource = deviceResource;
        this.configResource = configResource;
    }

    public Result<PairedDevice> getDeviceResource() {
        return deviceResource;
    }

    public Result<DeviceConfigUpdate> getConfigResource() {
        return configResource;
    }
}
