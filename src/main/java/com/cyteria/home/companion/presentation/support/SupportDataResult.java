package com.cyteria.home.companion.presentation.support;

import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.device.UserProfile;

import java.util.List;

/**
 * Support data encapsulation.
 */
public class SupportDataResult {

    private List<DeviceStatusHolder> devices;
    private UserProfile profile;
    private Throwable error;

    /**
     * Failure form: devices and profile stay null. The fragment checks getError() first and
     * shows an error view.
     */
    public SupportDataResult(Throwable error) {
        this.error = error;
    }

    /**
     * Success form with a null error. The fragment skips a null profile but expects a non-null
     * device list.
     */
    public SupportDataResult(List<DeviceStatusHolder> devices, UserProfile userProfile) {
        this.devices = devices;
        this.profile = userProfile;
    }

    public List<DeviceStatusHolder> getDevices() {
        return devices;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public Throwable getError() {
        return error;
    }
}
