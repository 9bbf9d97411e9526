/*
 * Keeps one MutableLiveData per group id, so all callers asking for the same id share one stream.
 * Results and errors are wrapped in a timestamped DeviceEntry and sent with postValue, which works
 * from background threads.
 */
package com.cyteria.home.companion.cache;

import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.net.DeviceGroup;

import java.util.HashMap;
import java.util.Map;

class DeviceResponseStore {

    private Map<String, MutableLiveData<DeviceEntry>> responses = new HashMap<>();

    void postResult(String deviceId, DeviceGroup value) {
        liveDataFor(deviceId).postValue(
                new DeviceEntry(value)
        );
    }

    void postError(String deviceId, Throwable error) {
        liveDataFor(deviceId).postValue(
                new DeviceEntry(error)
        );
    }

    /**
     * Synchronized so that two threads asking for a new id at once cannot create two LiveData
     * objects and lose the updates of one.
     */
    synchronized MutableLiveData<DeviceEntry> liveDataFor(String deviceId) {
        MutableLiveData<DeviceEntry> liveData = responses.get(deviceId);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            responses.put(deviceId, liveData);
        }
        return liveData;
    }
}
