package com.cyteria.home.companion.cache;

import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.net.DeviceGroupList;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one LiveData of StateEntry results per key. The repository keys it by uid, and
 * each entry holds the full group list.
 */
public class StateResponseStore {
    private Map<String, MutableLiveData<StateEntry>> responses = new HashMap<>();

    StateResponseStore() {
    }

    void postResult(String resolution, DeviceGroupList value) {
        liveDataFor(resolution).postValue(
                new StateEntry(value)
        );
    }

    void postError(String resolution, Throwable error) {
        liveDataFor(resolution).postValue(
                new StateEntry(error)
        );
    }

    /**
     * Creates the holder on first use, so observing a key before its first request returns an
     * empty LiveData.
     */
    synchronized MutableLiveData<StateEntry> liveDataFor(String resolution) {
        MutableLiveData<StateEntry> liveData = responses.get(resolution);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            responses.put(resolution, liveData);
        }
        return liveData;
    }


}
