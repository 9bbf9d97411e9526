/*
 * Turns a device id into two LiveData streams for the occupancy screen: the status of that one
 * device and its arena config. Both are switchMaps over the same deviceId, so posting a new id
 * swaps both sources together. The status stream narrows the shared map of all device states to
 * one entry, and the config stream loads configs for the current user and maps the result to an
 * ArenaConfig, with a default when none is stored. setUser must be called before the id is
 * delivered, because the user is a plain field read inside the switchMap.
 */
package com.cyteria.home.companion.presentation.roomoccupancy;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.config.DeviceConfig;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.data.DeviceStatusHolder;

import java.util.Map;

public class RoomOccupancyViewModel extends ViewModel {

    private final LiveData<Result<ArenaConfig>> arenaConfig;
    private LiveData<DeviceStatusHolder> status;
    private MutableLiveData<String> deviceId = new MutableLiveData<>();
    /**
     * Not observable: it is read only when deviceId emits, so changing it later does not reload
     * the config.
     */
    private AuthUser user;

    public RoomOccupancyViewModel(DeviceStateManager stateManager,
                                  DeviceRepository deviceRepository) {
        status = Transformations.switchMap(deviceId, s -> deviceStatusFor(stateManager, s));
        arenaConfig = Transformations.switchMap(deviceId,
                s -> arenaConfigFor(deviceRepository, s));
    }

    private static LiveData<DeviceStatusHolder> deviceStatusFor(
            DeviceStateManager manager, String deviceId) {
        MediatorLiveData<DeviceStatusHolder> data = new MediatorLiveData<>();
        // Every change of the shared state map reruns the lookup for this one id.
        data.addSource(manager.getStates(), allStates ->
                postStatus(deviceId, data, allStates));

        return data;
    }

    private static void postStatus(String deviceId, MediatorLiveData<DeviceStatusHolder> data,
                            Map<String, DeviceStatusHolder> allStates) {
        // An id missing from the map posts nothing, so observers keep the last status instead of
        // getting null.
        DeviceStatusHolder status = allStates.get(deviceId);

        if (status != null) {
            data.postValue(status);
        }
    }

    private LiveData<Result<ArenaConfig>> arenaConfigFor(
            DeviceRepository repository, String deviceId) {
        // The request is keyed by the current user's id and the device id.
        return Transformations.map(repository.loadDeviceConfigs(user.getUserId(),
                deviceId, 1), this::toArenaConfig);
    }

    private Result<ArenaConfig> toArenaConfig(Result<DeviceConfig> configs) {
        if (configs.isSuccess()) {
            // A successful load with no value, an empty list, or a first entry without arena
            // config falls back to the default; only the first entry is examined.
            if (configs.getValue() == null || configs.getValue().isEmpty() ||
                    configs.getValue().get(0) == null ||
                    configs.getValue().get(0).getArenaConfig() == null) {
                return new Result<>(defaultArena());
            }
            return new Result<>(configs.getValue().get(0).getArenaConfig());
        }
        // Failures pass on as an error result, which the fragment answers with a 3 by 3 m size.
        return new Result<>(configs.getError());
    }

    private ArenaConfig defaultArena() {
        ArenaConfig defaultArena = new ArenaConfig(-1.8, 1.8, 0.3, 3.5,
                0, 1.8, 2, 0);
        defaultArena.setSettings(ArenaConfig.Settings.defaults());
        return defaultArena;
    }

    public void setDeviceId(String deviceId) {
        // postValue lets callers on any thread set the id; observers receive it later on the main
        // thread.
        this.deviceId.postValue(deviceId);
    }

    public LiveData<DeviceStatusHolder> getStatus() {
        return status;
    }

    public LiveData<Result<ArenaConfig>> getArenaConfig() {
        return arenaConfig;
    }

    public void setUser(AuthUser user) {
        this.user = user;
    }
}
