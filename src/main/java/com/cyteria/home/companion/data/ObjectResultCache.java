/*
 * Follows the same pattern as ListResultCache for single devices: one MutableLiveData of
 * TimedResult per key, made on first use. TimedResult stamps each post with the current time, and
 * DeviceRepository keys the cache by deviceId.
 */
package com.cyteria.home.companion.data;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

public class ObjectResultCache {
    private final Map<String, MutableLiveData<TimedResult>> liveDataByKey = new HashMap<>();

    void postResult(String key, Device value) {
        MutableLiveData<TimedResult> liveData = liveDataFor(key);
        liveData.postValue(new TimedResult(value));
    }

    /**
     * An error replaces any device cached in that entry.
     */
    void postError(String key, Throwable error) {
        MutableLiveData<TimedResult> liveData = liveDataFor(key);
        liveData.postValue(new TimedResult(error));
    }

    synchronized MutableLiveData<TimedResult> liveDataFor(String key) {
        MutableLiveData<TimedResult> liveData = liveDataByKey.get(key);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            liveDataByKey.put(key, liveData);
        }

        return liveData;
    }
}
