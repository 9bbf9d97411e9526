/*
 * Keeps one poller per paired device and one merged LiveData of DeviceState per device, built on
 * first request. updateDevices reconciles the pollers with the server's device list: it starts
 * pollers for new ids and stops and forgets ids no longer listed. getDeviceState merges the
 * poller's state, every push message, and a one-time fetch of the latest presence and history
 * events. Polled and pushed statuses pass through resolveStatus, which uses the pairing store and
 * a 150 s staleness limit.
 */
package com.cyteria.home.companion.data;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.fcm.DeviceMessage;
import com.cyteria.home.companion.fcm.MessageHandler;
import com.cyteria.home.companion.fcm.StatusInfo;
import com.cyteria.home.companion.fcm.StatusMessage;
import com.cyteria.home.companion.fcm.UnpairMessage;
import com.cyteria.home.companion.net.ApiResponse;
import com.cyteria.home.companion.net.EventHistory;
import com.cyteria.home.companion.net.Function;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.pairing.PairingSessionManager;
import com.cyteria.home.companion.presence.PresenceData;
import com.cyteria.home.companion.presence.PresenceEventList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Tracks the state of the paired Cyteria devices, merging polled state,
 * push messages and the latest presence and history events per device.
 */

public class DeviceStateTracker implements DeviceStateRepository {

    /**
     * Cached merged LiveData per device id. syncDevices and clear drop entries, so the next
     * getDeviceState call builds a fresh one.
     */
    private Map<String, LiveData<DeviceState>> deviceStates;
    private ServerAPI serverApi;

    private Timer timer;

    /**
     * Pollers keyed by device id. A poller is created only when its id is absent, so each device
     * has at most one.
     */
    private Map<String, DeviceStatePoller> deviceSubscriptions;
    private MessageHandler pushEvents;
    private AuthManager authStore;

    private boolean paused;
    private AnalyticsTracker analytics;

    /**
     * 150 s in milliseconds: a status other than disconnected whose timestamp is older than this
     * is reported as disconnected. It is static, so every instance shares it.
     */
    private static long staleTimeoutMs = 150 * 1000;


    private final PairingSessionManager pairingStore;
    private final DeviceRepository deviceRepository;

    public DeviceStateTracker(
                             AnalyticsTracker analytics,
                             AuthManager store,
                             MessageHandler events,
                             ServerAPI restApi,
                             PairingSessionManager pairingStore,
                             DeviceRepository deviceRepository) {

        this.analytics = analytics;
        this.authStore = store;
        this.serverApi = restApi;
        this.pushEvents = events;
        this.pairingStore = pairingStore;
        this.deviceRepository = deviceRepository;

        timer = new Timer();
        deviceSubscriptions = new HashMap<>();
        deviceStates = new HashMap<>();
    }

    /**
     * A null result or one with no value yields an empty map, so every current poller is stopped
     * and removed. If an id appears twice, the last device listed is kept.
     */
    public void updateDevices(Result<ApiResponse> devicesResult, boolean forceUpdate){


        Map<String, PairedDevice> currentDevices = new HashMap<>();
        if (devicesResult != null && devicesResult.getValue() != null){
            for (PairedDevice info:
                    devicesResult.getValue()) {
                currentDevices.put(info.getId(), info);
            }
        }

        syncDevices(currentDevices, forceUpdate);
    }

    public void addDevice(PairedDevice info) {
        if (!deviceSubscriptions.containsKey(info.getId())) {
            DeviceStatePoller poller = new DeviceStatePoller(
                    authStore,
                    serverApi,
                    info.getId(), analytics, false, timer);

            deviceSubscriptions.put(info.getId(), poller);
        }
    }

    /**
     * forceupdate reaches only the pollers created in this call; existing pollers are left as they
     * are.
     */
    private void syncDevices(Map<String, PairedDevice> currentDevices, boolean forceupdate) {
        for (PairedDevice device : currentDevices.values()) {
            if (!deviceSubscriptions.containsKey(device.getId())) {
                DeviceStatePoller poller = new DeviceStatePoller(authStore, serverApi, device.getId(), analytics, forceupdate, timer);
                deviceSubscriptions.put(device.getId(), poller);
            }
        }

        // Iterates over a copy of the keys because entries are removed inside the loop, which
        // would otherwise throw ConcurrentModificationException.
        for (String key : new ArrayList<>(deviceSubscriptions.keySet())) {
            if (!currentDevices.containsKey(key)) {
                DeviceStatePoller sub = deviceSubscriptions.get(key);
                if (sub != null) {
                    sub.stop();
                }
                deviceSubscriptions.remove(key);
                deviceStates.remove(key);
            }
        }
    }

    /**
     * Built once per id, then returned from the cache. The id must already have a poller from
     * addDevice or updateDevices, because that poller's state is the first source. The presence
     * and history fetches run only if a user is signed in at build time, and a cached LiveData
     * never retries them.
     */
    public LiveData<DeviceState> getDeviceState(final String deviceId) {
        if (!deviceStates.containsKey(deviceId)) {
            MediatorLiveData<DeviceState> result = new MediatorLiveData<>();

            result.addSource(deviceSubscriptions.get(deviceId).getState(), (state) -> applyDeviceState(result, deviceId, state));
            // Every push message reaches every device's LiveData; onPushMessage drops messages for
            // other ids.
            result.addSource(pushEvents.getMessages(), (message) -> onPushMessage(deviceId, result, message));

            AuthUser user = authStore.getUserLiveData().getValue();
            if (user != null) {

                LiveData<PresenceEventList> presenceEventResp = toLiveData(serverApi.getPresenceEvent(user.getToken(), deviceId));

                result.addSource(presenceEventResp, (presence) -> applyEventList(result, presenceEventResp, presence));

                // Requests a page of one history event with zero start and end times;
                // applyHistoryResponse keeps only its first element.
                LiveData<EventHistory> history =
                        toLiveData(serverApi.getEventHistory(user.getToken(), deviceId, 0L, 0L, 1, true));
                result.addSource(history, (response) -> applyHistoryResponse(result, history, response));

            }
            deviceStates.put(deviceId, result);
        }

        return deviceStates.get(deviceId);
    }

    /**
     * Keeps the existing value object and overwrites only its status and timestamp, so presence
     * and event details set by other sources survive. On the first poll, the incoming state object
     * itself becomes the value.
     */
    private void applyDeviceState(MediatorLiveData<DeviceState> result, String deviceId, DeviceState state) {
        DeviceState oldState = result.getValue() != null ? result.getValue() : state;
        if (state != null) {
            oldState.setStatus(resolveStatus(state.getStatus(), state.getTimestamp(), deviceId));
            oldState.setTimestamp(state.getTimestamp());
        }
        result.setValue(oldState);
    }

    /**
     * applyPushToState edits the current value object in place before the timestamp check. When
     * the check fails, only the notification is skipped.
     */
    private void onPushMessage(String deviceId, MediatorLiveData<DeviceState> result, DeviceMessage message) {
        if (message.getDeviceId().equals(deviceId)) {
            DeviceState state = applyPushToState(message, result.getValue());
            if (isOutdated(message, state.getTimestamp())) {
                result.setValue(state);
            }
        }
    }

    /**
     * One-shot: the source is removed first, so this runs once whatever the outcome. A null list,
     * which toLiveData posts on failure, or an empty list leaves the state as it is. Otherwise the
     * first presence event is stored.
     */
    private static void applyEventList(MediatorLiveData<DeviceState> result, LiveData<PresenceEventList> source, PresenceEventList eventList) {
        result.removeSource(source);
        if (eventList != null) {
            if (eventList.getPresenceEvents() != null && !eventList.getPresenceEvents().isEmpty()) {
                DeviceState oldState = result.getValue() != null ? result.getValue() : new DeviceState();
                PresenceData detailInfo = eventList.getPresenceEvents().get(0);
                if (detailInfo != null) {
                    oldState.setDetailInfo(detailInfo);

                    result.setValue(oldState);
                }
            }
        }
    }

    /**
     * Uses the same one-shot pattern as applyEventList, storing only the first history event if
     * the response has one.
     */
    private static void applyHistoryResponse(MediatorLiveData<DeviceState> result, LiveData<EventHistory> source, EventHistory response) {
        result.removeSource(source);
        if (response != null) {
            if (response.getEvents() != null && !response.getEvents().isEmpty()) {
                DeviceState oldState = result.getValue() != null ? result.getValue() : new DeviceState();
                HistoryEvent eventInfo = response.getEvents().get(0);
                if (eventInfo != null) {
                    oldState.setEventInfo(eventInfo);

                    result.setValue(oldState);
                }
            }
        }
    }

    /**
     * Turns a network future into LiveData that holds its single outcome. postValue is used
     * because the callbacks may run off the main thread. A failure is posted as null, which the
     * apply methods treat as no data.
     */
    private static <T> LiveData<T> toLiveData(ServerAPI.NetFuture<T, T> future) {
        MutableLiveData<T> data = new MutableLiveData<>();
        future
                .then(new Function<T, Object>() {
                    @Override
                    public Object invoke(T value) {
                        data.postValue(value);
                        return null;
                    }
                })
                .exceptionally(new Function<Throwable, Object>() {
                    @Override
                    public Object invoke(Throwable error) {
                        data.postValue(null);
                        return null;
                    }
                });

        return data;
    }

    /**
     * Writes the payload into the current state, or into a new DeviceState if none exists, and
     * returns that same object. Every message, including unknown types, logs one analytics event
     * carrying its type.
     */
    private DeviceState applyPushToState(DeviceMessage message, DeviceState currentState) {
        Log.i(getClass().getSimpleName(), "message type: " + message.getType());
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName("onGotPushNotification");
        builder.addParam("extraPushType", Integer.valueOf(message.getType()));
        DeviceState state = currentState != null ? currentState : new DeviceState();
        switch (message.getType()) {
            case 1: // status message
                StatusMessage statusMessage = (StatusMessage) message.getPayload();
                builder.addParam("extraPushMessage", statusMessage.getStatus());
                // Long.parseLong throws NumberFormatException if the timestamp text is not a
                // decimal number.
                long time = Long.parseLong(statusMessage.getTimestamp());
                Log.i(getClass().getSimpleName(), "notified status message");
                state.setStatus(resolveStatus(statusMessage.getStatus(), time, message.getDeviceId()));
                state.setTimestamp(time);
                break;
            case 2: // pair
            case 6: // unpair
                UnpairMessage unpairMessage = (UnpairMessage) message.getPayload();
                long tm = Long.parseLong(unpairMessage.getTimestamp());
                // The device list is reloaded with force set, but only when a signed-in user with
                // a token exists.
                if (authStore != null && authStore.getUserLiveData().getValue() != null && authStore.getUserLiveData().getValue().getToken() != null) {
                    AuthUser user = authStore.getUserLiveData().getValue();
                    deviceRepository.loadDevices(user.getUid(), user.getToken(), true);
                }
                state.setStatus(unpairMessage.getType());
                state.setTimestamp(tm);
                break;
            case 3: // status event

                StatusInfo info = (StatusInfo)message.getPayload();

                if (info != null) {
                    Log.i(getClass().getSimpleName(), "stateEvent status: " + info.getStatus());
                    state.setStatus(resolveStatus(info.getStatus(), info.getTimestamp(), message.getDeviceId()));
                    state.setTimestamp(info.getTimestamp());
                }
                break;

            case 5: // fall event
                HistoryEvent eventInfo =(HistoryEvent) message.getPayload();

                if (eventInfo != null) {
                    Log.i(getClass().getSimpleName(), "fallEvent status "+ eventInfo.getStatus());
                    state.setEventInfo(eventInfo);
                }

                break;

            case 4: // presence event
                PresenceData detailInfo =(PresenceData) message.getPayload();
                detailInfo.getTimestamp();
                state.setDetailInfo(detailInfo);

                break;

            default:
                break;
        }
        analytics.logEvent(builder.build());

        return state;
    }

    // fall and presence events always apply; other messages only when newer than the last pairing
    private boolean isOutdated(DeviceMessage message, long timestamp) {
        // For example, with a last pair time of 5000 and a status timestamp of 4000, a status
        // message returns false and is not emitted; with a timestamp of 6000 it returns true.
        return message.getType() == 5 || message.getType() == 4 ||
                pairingStore.getLastPairTime(message.getDeviceId()) < timestamp;
    }

    /**
     * A null status becomes error, and a recently paired device reporting connected shows as
     * calibrating. Otherwise connecting, connected and uninitialized map to disconnected. Any
     * other status except disconnected also becomes disconnected once currentTimeMillis minus
     * timestamp exceeds 150000; a timestamp 200 s old gives 200000 > 150000. Timestamps are
     * therefore epoch milliseconds.
     */
    private String resolveStatus(String status, long timestamp, String deviceId) {
        if (status != null) {
            if (pairingStore.wasRecentlyPaired(deviceId) && status.equals("connected"))
                status = "calibrating";
            else if (isTransientStatus(status) || !status.equals("disconnected") && System.currentTimeMillis() - timestamp > staleTimeoutMs)
                status = "disconnected";

        } else {
            status = "error";
        }
        return status;
    }

    private boolean isTransientStatus(String status) {
        return status.equals("connecting") || status.equals("connected") || status.equals("uninitialized");
    }

    public void setPaused(boolean shouldPause) {
        paused = shouldPause;
        if (deviceSubscriptions != null) {
            for (DeviceStatePoller poller : deviceSubscriptions.values()) {
                poller.setPollingEnabled(!shouldPause);
            }
        }
    }

    /**
     * Stops and drops every poller and cached LiveData, then cancels the shared Timer. A cancelled
     * java.util.Timer accepts no new tasks.
     */
    public void clear() {
        if (deviceSubscriptions != null) {
            for (DeviceStatePoller poller : deviceSubscriptions.values()) {
                poller.stop();
            }

            deviceSubscriptions.clear();

            timer.cancel();
        }

        if (deviceStates != null) {
            deviceStates.clear();
        }

    }
}
