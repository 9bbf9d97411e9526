/*
 * Bundles a device's info with a fixed base state and its latest state. checkStatus asks the
 * latest state whether it is active for the device's type, and returns false when the info or the
 * latest state is null.
 */
package com.cyteria.home.companion.data;

import com.cyteria.home.companion.net.PairedDevice;

public class DeviceStatusHolder {
    private DeviceState latestState;
    private final DeviceState baseState;
    private PairedDevice info;

    public DeviceStatusHolder(DeviceState baseState, DeviceState latestState, PairedDevice info) {
        this.latestState = latestState;
        this.baseState = baseState;
        this.info = info;
    }

    public DeviceState getLatestState() {
        return latestState;
    }

    public DeviceState getBaseState() {
        return baseState;
    }

    public PairedDevice getInfo() {
        return info;
    }

    public boolean checkStatus() {
        if (info != null && latestState != null) {
            return latestState.isActive(info.getDeviceType());
        }
        return false;
    }

}
