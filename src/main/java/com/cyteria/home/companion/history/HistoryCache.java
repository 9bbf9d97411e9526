/*
 * Keeps one history LiveData per device id, created on first request and then reused, so observers
 * see every later load or error posted for that device. postValue is used because posts may come
 * from network callback threads.
 */
package com.cyteria.home.companion.history;

import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.net.HistoryEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryCache {

    private Map<String, MutableLiveData<HistoryResult>> historyByDevice = new HashMap<>();

    public void postHistory(String deviceId, List<HistoryEvent> events) {
        MutableLiveData<HistoryResult> history = historyFor(deviceId);
        history.postValue(new HistoryResult(events));
    }

    public void postError(String deviceId, Throwable error) {
        MutableLiveData<HistoryResult> history = historyFor(deviceId);
        history.postValue(new HistoryResult(error));
    }

    /**
     * Synchronized so that two threads asking for the same new id cannot each create and store a
     * different LiveData.
     */
    public synchronized MutableLiveData<HistoryResult> historyFor(String deviceId) {
        MutableLiveData<HistoryResult> info = historyByDevice.get(deviceId);
        if (info == null) {
            info = new MutableLiveData<>();
            historyByDevice.put(deviceId, info);
        }

        return info;
    }
}
