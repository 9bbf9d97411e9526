/*
 * Keeps a device and its config as they were and as edited, so a caller can compare the two. All
 * four are fixed at construction. The selection naming the user and device is attached afterwards.
 */
package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.net.CloudDevice;

/**
 * A device edit: the device and its config before and after the edit, with
 * the selection whose user and device the update goes out for.
 */
public class DeviceDetailsState {
    private final CloudDevice oldDevice;
    private final CloudDevice newDevice;
    private final DeviceConfigUpdate oldConfig;
    private final DeviceConfigUpdate newConfig;
    /**
     * Not final and not set by the constructor, so getSelection returns null until setSelection
     * has been called.
     */
    private DeviceViewModel.DeviceSelection selection;

    public DeviceDetailsState(CloudDevice oldDevice, CloudDevice newDevice,
                              DeviceConfigUpdate oldConfig, DeviceConfigUpdate newConfig) {
        this.oldDevice = oldDevice;
        this.newDevice = newDevice;
        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
    }

    public CloudDevice getOldDevice() {
        return oldDevice;
    }

    public CloudDevice getNewDevice() {
        return newDevice;
    }

    public DeviceConfigUpdate getOldConfig() {
        return oldConfig;
    }

    public DeviceConfigUpdate getNewConfig() {
        return newConfig;
    }

    public DeviceViewModel.DeviceSelection getSelection() {
        return selection;
    }

    public void setSelection(DeviceViewModel.DeviceSelection selection) {
        this.selection = selection;
    }
}
