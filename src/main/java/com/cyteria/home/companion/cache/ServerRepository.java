package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.DeviceGroup;
import com.cyteria.home.companion.net.DeviceGroupList;
import com.cyteria.home.companion.net.DeviceGroupUpdate;
import com.cyteria.home.companion.net.ServerAPI;

/**
 * Caches the state of devices. The cached state is requested again when
 * the cached entry is missing or not fresh.
 */
public class ServerRepository {

    private final ServerAPI api;
    private final StateResponseStore stateStore;
    private final DeviceResponseStore deviceStore;

    public ServerRepository(ServerAPI api) {
        this.api = api;
        this.stateStore = new StateResponseStore();
        this.deviceStore = new DeviceResponseStore();
    }

    /**
     * Returns a {@link LiveData} live data of the state and triggers a request if needed.
     * Note that if the data from the cache is older than {@link StateEntry#isFresh()}, the
     * live data will be updated with the new value after it is ready.
     *
     * @param deviceId    the device in the users list
     * @param accessToken token used by {@link ServerAPI}
     * @return live data of the last state
     */
    public LiveData<StateEntry> loadState(final String deviceId, String accessToken) {
        return fetchState(deviceId, accessToken, false);
    }

    /**
     * Requests the full group list when the cached entry is absent, is not fresh, or forceNew is
     * set. Otherwise it only returns the cached LiveData.
     */
    private LiveData<StateEntry> fetchState(String deviceId, String accessToken, boolean forceNew) {
        LiveData<StateEntry> liveData = stateStore.liveDataFor(deviceId);
        // postValue delivers later on the main thread, so getValue() still shows the previous
        // entry until the posted one arrives.
        if (liveData.getValue() == null || !liveData.getValue().isFresh() || forceNew ) {
            stateRequest(accessToken)
                    .then(state -> storeState(deviceId, state))
                    .exceptionally(error -> storeStateError(deviceId, error));
        }
        return liveData;
    }

    /**
     * Returns null as the callback result; nothing later in the chain reads it.
     */
    private Object storeState(String deviceId, DeviceGroupList state) {
        stateStore.postResult(deviceId, state);
        return null;
    }

    private Object storeStateError(String deviceId, Throwable error) {
        stateStore.postError(deviceId, error);
        return null;
    }

    /**
     * Returns a {@link LiveData} live data of the device and triggers a request if needed.
     * Note that if the data from the cache is older than {@link DeviceEntry#isFresh()}, the
     * live data will be updated with the new value after it is ready.
     *
     * @param deviceId    the device in the users list
     * @param accessToken token used by {@link ServerAPI}
     * @param id    the group holding the device
     * @return live data of the last state
     */
    public LiveData<DeviceEntry> loadDevice(final String deviceId, String accessToken, final String id) {
        return fetchDevice(deviceId, accessToken, id, false);
    }

    /**
     * Caches by group id, not device id, so every lookup for the same group shares one entry.
     */
    public LiveData<DeviceEntry> fetchDevice(String deviceId, String accessToken, String id, boolean forceNew) {
        MutableLiveData<DeviceEntry> liveData = deviceStore.liveDataFor(id);
        if (liveData.getValue() == null || !liveData.getValue().isFresh() || forceNew ) {
            api.getDeviceGroup(accessToken, id)
                    .then(group -> storeDevice(id, group))
                    .exceptionally(error -> storeDeviceError(id, error));
        }
        return liveData;
    }

    private Object storeDevice(String id, DeviceGroup state) {
        deviceStore.postResult(id, state);
        return null;
    }

    private Object storeDeviceError(String id, Throwable error) {
        deviceStore.postError(id, error);
        return null;
    }

    /**
     * Sends the group's name, address and comments as an update for its group id. Each call
     * returns a new LiveData that receives one success or one error Result.
     */
    public LiveData<Result<DeviceGroup>> pairDevice(String deviceId, String accessToken, final DeviceGroup group) {
        MutableLiveData<Result<DeviceGroup>> result = new MutableLiveData<>();
        DeviceGroupUpdate deviceGroupUpdate = new DeviceGroupUpdate(group.getName(), group.getAddress(), group.getComments());
        api.updateDeviceGroup(accessToken, group.getGroupId(), deviceGroupUpdate)
                .then(pairedGroup -> onPaired(deviceId, accessToken, group, result, pairedGroup))
                .exceptionally(error -> postPairError(result, error));
        return result;
    }

    private Object onPaired(String deviceId, String accessToken, DeviceGroup group, MutableLiveData<Result<DeviceGroup>> result, DeviceGroup pairedGroup) {
        // Once the device has been paired, we refresh the state and the group.
        fetchState(deviceId, accessToken,true);
        fetchDevice(deviceId, accessToken, group.getGroupId(), true);
        // The result is posted right after the refreshes are started, not after they finish.
        result.postValue(new Result<>(pairedGroup));
        return null;
    }

    private static Object postPairError(MutableLiveData<Result<DeviceGroup>> result, Throwable error) {
        result.postValue(new Result<>(error));
        return null;
    }

    /**
     * Lists all device groups for the token; fetchState stores the result under the requesting
     * device id.
     */
    private ServerAPI.NetFuture<DeviceGroupList, DeviceGroupList> stateRequest(String accessToken) {
        return api.listDeviceGroups(accessToken);
    }
}
