/*
 * Interface for device state: callers feed it device lists or single paired devices, then observe
 * each device's state by id.
 */
package com.cyteria.home.companion.data;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.ApiResponse;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * Where DeviceStateManager gets each device's live state.
 */
public interface DeviceStateRepository {
    void updateDevices(Result<ApiResponse> devicesResult, boolean forceUpdate);

    void addDevice(PairedDevice info);

    LiveData<DeviceState> getDeviceState(String deviceId);
}
