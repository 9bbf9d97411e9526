/*
 * Keeps one MutableLiveData per key, created on first request and held for the store's lifetime,
 * and posts list or error results into it. getLiveData is synchronized so two first calls for a
 * key cannot create two instances, and both post methods go through it.
 */
package com.cyteria.home.companion.repository;

import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.data.CachedNetResult;
import com.cyteria.home.companion.net.ContactList;

import java.util.HashMap;
import java.util.Map;

class ResultStore {

    private Map<String, MutableLiveData<CachedNetResult>> liveDataByKey;

    ResultStore() {
        liveDataByKey = new HashMap<>();
    }

    void postResult(String key, ContactList result) {
        getLiveData(key).postValue(new CachedNetResult(result));
    }

    void postError(String key, Throwable throwable) {
        getLiveData(key).postValue(new CachedNetResult(throwable));
    }

    synchronized MutableLiveData<CachedNetResult> getLiveData(String key) {
        MutableLiveData<CachedNetResult> liveData = liveDataByKey.get(key);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            liveDataByKey.put(key, liveData);
        }
        return liveData;
    }
}
