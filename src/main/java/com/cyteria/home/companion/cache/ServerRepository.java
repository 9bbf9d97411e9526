package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.DeviceGroup;
import com.cyteria.home.companion.net.DeviceGroupList;
import com.cyteria.home.companion.net.DeviceGroupUpdate;
import com.cyteria.home.companion.net.ServerAPI;

/**
 * Caches the user's device groups. A cached entry is requested again when
 * it is missing or not fresh.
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
     * @param uid         the signed-in user
     * @param accessToken token used by {@link ServerAPI}
     * @return live data of the last state
     */
    public LiveData<StateEntry> loadGroups(final String uid, String accessToken) {
        return fetchGroups(uid, accessToken, false);
    }

    /**
     * Requests the full group list when the cached entry is absent, is not fresh, or forceNew is
     * set. Otherwise it only returns the cached LiveData.
     */
    private LiveData<StateEntry> fetchGroups(String uid, String accessToken, boolean forceNew) {
        LiveData<StateEntry> liveData = stateStore.liveDataFor(uid);
        // postValue delivers later on the main thread, so getValue() still shows the previous
        // entry until the posted one arrives.
        if (liveData.getValue() == null || !liveData.getValue().isFresh() || forceNew ) {
            stateRequest(accessToken)
                    .then(state -> storeState(uid, state))
                    .exceptionally(error -> storeStateError(uid, error));
        }
        return liveData;
    }

    /**
     * Returns null as the callback result; nothing later in the chain reads it.
     */
    private Object storeState(String uid, DeviceGroupList state) {
        stateStore.postResult(uid, state);
        return null;
    }

    private Object storeStateError(String uid, Throwable error) {
        stateStore.postError(uid, error);
        return null;
    }

    /**
     * Returns a {@link LiveData} live data of the group and triggers a request if needed.
     * Note that if the data from the cache is older than {@link DeviceEntry#isFresh()}, the
     * live data will be updated with the new value after it is ready.
     *
     * @param uid         the signed-in user
     * @param accessToken token used by {@link ServerAPI}
     * @param id    the group holding the device
     * @return live data of the last state
     */
    public LiveData<DeviceEntry> loadGroup(final String uid, String accessToken, final String id) {
        return fetchGroup(uid, accessToken, id, false);
    }

    /**
     * Caches by group id, not device id, so every lookup for the same group shares one entry.
     */
    public LiveData<DeviceEntry> fetchGroup(String uid, String accessToken, String id, boolean forceNew) {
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
    public LiveData<Result<DeviceGroup>> updateGroup(String uid, String accessToken, final DeviceGroup group) {
        MutableLiveData<Result<DeviceGroup>> result = new MutableLiveData<>();
        DeviceGroupUpdate deviceGroupUpdate = new DeviceGroupUpdate(group.getName(), group.getAddress(), group.getComments());
        api.updateDeviceGroup(accessToken, group.getGroupId(), deviceGroupUpdate)
                .then(updatedGroup -> onGroupUpdated(uid, accessToken, group, result, updatedGroup))
                .exceptionally(error -> postUpdateError(result, error));
        return result;
    }

    private Object onGroupUpdated(String uid, String accessToken, DeviceGroup group, MutableLiveData<Result<DeviceGroup>> result, DeviceGroup updatedGroup) {
        // Once the group has been updated, we refresh the group list and the group.
        fetchGroups(uid, accessToken,true);
        fetchGroup(uid, accessToken, group.getGroupId(), true);
        // The result is posted right after the refreshes are started, not after they finish.
        result.postValue(new Result<>(updatedGroup));
        return null;
    }

    private static Object postUpdateError(MutableLiveData<Result<DeviceGroup>> result, Throwable error) {
        result.postValue(new Result<>(error));
        return null;
    }

    /**
     * Lists all device groups for the token; fetchGroups stores the result under the requesting
     * uid.
     */
    private ServerAPI.NetFuture<DeviceGroupList, DeviceGroupList> stateRequest(String accessToken) {
        return api.listDeviceGroups(accessToken);
    }
}
