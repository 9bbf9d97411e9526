/*
 * Hands out one MutableLiveData per key, created on first request, so all results for a user post
 * to the same observers.
 */
package com.cyteria.home.companion.device;

import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.net.PairedDevicesResponse;

import java.util.HashMap;
import java.util.Map;

public class ResultRegistry {

    private Map<String, MutableLiveData<AccountResult>> liveDataByKey = new HashMap<>();

    void postResult(String userUid, PairedDevicesResponse response) {
        liveDataFor(userUid).postValue(new AccountResult(response));
    }

    void postError(String userUid, Throwable error) {
        liveDataFor(userUid).postValue(new AccountResult(error));
    }

    /**
     * Synchronized so two first calls for one key cannot create separate LiveData objects.
     */
    synchronized MutableLiveData<AccountResult> liveDataFor(String key) {
        MutableLiveData<AccountResult> result = liveDataByKey.get(key);
        if (result == null) {
            result = new MutableLiveData<>();
            liveDataByKey.put(key, result);
        }
        return result;
    }
}
