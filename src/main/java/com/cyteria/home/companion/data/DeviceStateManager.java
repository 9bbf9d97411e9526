/*
 * Merges per-device DeviceState streams from DeviceStateRepository into one LiveData map from
 * device id to DeviceStatusHolder. When a new device list arrives, ids missing from it are
 * detached and the repository is updated. Then new ids get a placeholder entry, and every listed
 * device's state LiveData is attached again as a source. Each state emission replaces that
 * device's holder with one pairing the previous and the latest state, then reposts the whole map.
 */
package com.cyteria.home.companion.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.ApiResponse;
import com.cyteria.home.companion.net.PairedDevice;

import java.util.HashMap;
import java.util.Map;

public class DeviceStateManager {
    /**
     * Only statesByDevice is ever posted here, so once a post is delivered this LiveData's value
     * is that same map object.
     */
    private MediatorLiveData<Map<String, DeviceStatusHolder>> mergedStates;
    private DeviceStateRepository repository;
    private Map<String, DeviceStatusHolder> statesByDevice;

    public DeviceStateManager(DeviceStateRepository repository) {
        this.repository = repository;
        statesByDevice = new HashMap<>();
        mergedStates = new MediatorLiveData<>();
    }

    /**
     * Stale ids are detached before the repository sees the new list, and sources are attached
     * only after it has, so each lookup in attachDevices goes to the updated repository.
     */
    public void onDevicesUpdated(Result<ApiResponse> result, boolean pullDevices) {
        removeStaleDevices(result);
        repository.updateDevices(result, pullDevices);
        addMissingDevices(result);
        attachDevices(result);

        // An empty list attaches no source, so nothing else would post; this post is how observers
        // learn the list is now empty.
        if (isEmptyResponse(result)) {
            mergedStates.postValue(statesByDevice);
        }
    }

    public void onDeviceUpdated(PairedDevice device) {
        repository.addDevice(device);
        // A null holder marks the device as known but not yet reported, so mergeState starts it
        // with no previous state.
        statesByDevice.put(device.getId(), null);
        attachDeviceSource(device);
    }

    private void removeStaleDevices(Result<ApiResponse> result) {
        ApiResponse response = null;
        if (result != null) {
            response = result.getValue();
        }

        Map<String, PairedDevice> devicesById = new HashMap<>();
        if (response != null) {
            for (PairedDevice device : response) {
                devicesById.put(device.getId(), device);
            }
        }

        if (mergedStates.getValue() != null) {
            // Loops over a copy of the keys because entries are removed from the map being read.
            for (String id : new HashMap<>(mergedStates.getValue()).keySet()) {
                if (!devicesById.containsKey(id)) {
                    mergedStates.removeSource(repository.getDeviceState(id));
                    // Once delivered, this map is statesByDevice itself, so the id leaves the
                    // shared state too.
                    mergedStates.getValue().remove(id);
                }
            }
        }
    }

    private void addMissingDevices(Result<ApiResponse> result) {
        if (result == null || result.getValue() == null) {
            return;
        }

        for (PairedDevice device : result.getValue()) {
            // Ids already present keep their holder, so their previous state survives a list
            // refresh.
            if (!statesByDevice.containsKey(device.getId())) {
                statesByDevice.put(device.getId(), null);
            }
        }
    }

    private boolean isEmptyResponse(Result<ApiResponse> result) {
        return result != null && result.getValue() != null && result.getValue().isEmpty();
    }

    private void attachDevices(Result<ApiResponse> result) {
        if (result == null || result.getValue() == null) {
            return;
        }

        for (PairedDevice device : result.getValue()) {
            attachDeviceSource(device);
        }
    }

    private void attachDeviceSource(PairedDevice device) {
        String deviceId = device.getId();
        LiveData<DeviceState> deviceState = repository.getDeviceState(deviceId);
        // Removing first lets the same LiveData be added again with a new observer, since
        // MediatorLiveData rejects adding a source twice with a different observer; the new lambda
        // also captures the latest PairedDevice.
        mergedStates.removeSource(deviceState);
        mergedStates.addSource(deviceState, d -> mergeState(deviceId, device, d));
    }

    private void mergeState(String deviceId, PairedDevice pairedDevice, DeviceState d) {
        final DeviceStatusHolder previousHolder = statesByDevice.get(deviceId);
        // New DeviceState objects are made so the holder does not share its states with the
        // repository or the previous holder. Example: emissions A then B give holders (null, A)
        // and then (A, B).
        DeviceState previousState = previousHolder != null && previousHolder.getLatestState() != null
                ? new DeviceState(previousHolder.getLatestState())
                : null;
        DeviceState latestState = d != null
                ? new DeviceState(d)
                : null;
        DeviceStatusHolder holder = new DeviceStatusHolder(previousState, latestState, pairedDevice);

        statesByDevice.put(deviceId, holder);
        mergedStates.postValue(statesByDevice);
    }

    public LiveData<Map<String, DeviceStatusHolder>> getStates() {
        return mergedStates;
    }
}
