/*
 * Loads and edits device event history through ServerAPI. Load results arrive through the shared
 * per-device LiveData in HistoryCache, while each edit gets its own new LiveData. A successful
 * edit triggers a reload of the first 50 events, which reaches anyone observing that device's
 * history.
 */
package com.cyteria.home.companion.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.DeviceReference;
import com.cyteria.home.companion.net.EventHistory;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.presentation.history.HistoryWindow;

import java.util.List;

public class HistoryRepository {

    private ServerAPI serverApi;

    private HistoryCache cache;

    public HistoryRepository(ServerAPI serverApi){
        this.serverApi = serverApi;
        this.cache = new HistoryCache();
    }

    /**
     * Returns the cached LiveData at once; the request's success or failure is posted to it later
     * and replaces the previous value. A null response body is posted as a result with a null
     * event list.
     */
    public LiveData<HistoryResult> loadHistory(String deviceId, HistoryWindow window, AuthUser user, boolean forceUpdate) {
        MutableLiveData<HistoryResult> history = cache.historyFor(deviceId);
        serverApi
                    .getEventHistory(user.getToken(), deviceId, window.startTime, window.endTime, window.pageSize, false)
                    .then(result -> onHistoryLoaded(deviceId, result))
                    .exceptionally(error->onHistoryFailed(deviceId, error));

        return history;
    }

    private Object onHistoryLoaded(String deviceId, EventHistory result) {
        List<HistoryEvent> events = result != null ? result.getEvents() : null;
        cache.postHistory(deviceId, events);

        return null;
    }

    private Object onHistoryFailed(String deviceId, Throwable error) {
        cache.postError(deviceId, error);

        return null;
    }

    /**
     * Without a device id or a signed-in user, posts a Result holding a bare Exception and sends
     * no request. Otherwise the success or failure of the update is posted to the returned
     * LiveData, which is new for each call.
     */
    public LiveData<Result<HistoryEvent>> updateHistoryEvent(String deviceId, HistoryEvent info, AuthUser user) {
        MutableLiveData<Result<HistoryEvent>> update = new MutableLiveData<>();
        if (deviceId == null || user == null || !user.hasUser()) {
            Throwable error = new Exception();
            update.postValue(new Result<>(error));
        } else {
            serverApi
                    .updateHistoryEvent(info, user.getToken())
                    .then(event -> onHistoryEventUpdated(deviceId, user, update, event))
                    .exceptionally(error -> postFailure(update, error));
        }

        return update;
    }




    /**
     * Starts a reload of the newest 50 events, with zero start and end times, so the cached
     * history LiveData refreshes too. The updated event is posted without waiting for that reload.
     */
    private Object onHistoryEventUpdated(String deviceId, AuthUser user, MutableLiveData<Result<HistoryEvent>> update, HistoryEvent event) {
        loadHistory(deviceId, new HistoryWindow(0L, 0L, 50), user, true);

        update.postValue(new Result<>(event));
        return null;
    }

    /**
     * Posts the failure as a Result so observers receive an error rather than no value.
     */
    private static Object postFailure(MutableLiveData<Result<HistoryEvent>> update, Throwable error) {
        update.postValue(new Result<>(error));
        return null;
    }


    /**
     * Same guard as updateHistoryEvent: no device id or no signed-in user posts an error without a
     * request.
     */
    public LiveData<Result<HistoryEvent>> updateCallEvent(String deviceId, String callId, DeviceReference info, AuthUser user) {
        MutableLiveData<Result<HistoryEvent>> update = new MutableLiveData<>();
        if (deviceId == null || user == null || !user.hasUser()) {
            Throwable error = new Exception();
            update.postValue(new Result<>(error));
        } else {
            // Sends the call id with the device reference; the device id is used only for the
            // reload after success.
            serverApi
                    .updateCallEvent(callId, info, user.getToken())
                    .then(event -> onCallEventUpdated(deviceId, user, update, event))
                    .exceptionally(error -> postQueryFailure(update, error));
        }

        return update;
    }




    /**
     * Follows the same pattern as onHistoryEventUpdated: starts a reload of the first 50 events,
     * then posts the returned event.
     */
    private Object onCallEventUpdated(String deviceId, AuthUser user, MutableLiveData<Result<HistoryEvent>> update, HistoryEvent event) {
        loadHistory(deviceId, new HistoryWindow(0L, 0L, 50), user, true);

        update.postValue(new Result<>(event));
        return null;
    }

    private static Object postQueryFailure(MutableLiveData<Result<HistoryEvent>> update, Throwable error) {
        update.postValue(new Result<>(error));
        return null;
    }



}
