/*
 * Keeps one MutableLiveData of CachedDeviceResult per key, created on first use, and posts list
 * results or errors into it; DeviceRepository keys it by uid.
 */
package com.cyteria.home.companion.data;

import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.net.ApiResponse;

import java.util.HashMap;
import java.util.Map;

class ListResultCache {
    private Map<String, MutableLiveData<CachedDeviceResult>> liveDataByKey = new HashMap<>();

    void postResult(String key, ApiResponse value) {
        MutableLiveData<CachedDeviceResult> liveData = liveDataFor(key);
        // postValue lets this run from network callback threads.
        liveData.postValue(new CachedDeviceResult(value));
    }

    void postError(String key, Throwable error) {
        MutableLiveData<CachedDeviceResult> liveData = liveDataFor(key);
        liveData.postValue(new CachedDeviceResult(error));
    }

    /**
     * Synchronized so concurrent callers for a new key get the same instance instead of each
     * creating one.
     */
    synchronized MutableLiveData<CachedDeviceResult> liveDataFor(String key) {
        MutableLiveData<CachedDeviceResult> liveData = liveDataByKey.get(key);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            liveDataByKey.put(key, liveData);
        }

        return liveData;
    }
}
