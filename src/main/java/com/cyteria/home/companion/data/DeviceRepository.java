package com.cyteria.home.companion.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.config.DeviceConfig;
import com.cyteria.home.companion.config.DeviceConfigResult;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.net.ApiResponse;
import com.cyteria.home.companion.net.CloudDevice;
import com.cyteria.home.companion.net.DeviceIdResponse;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.net.ServerAPI;

/**
 * One-shot calls return a new LiveData each time. Device lists and single devices go through
 * caches, so repeated calls for the same key share one LiveData.
 */
public class DeviceRepository {
    private final ObjectResultCache objectCache;
    private final ListResultCache listCache;
    private final ServerAPI serverApi;

    public DeviceRepository(ServerAPI serverApi) {
        this.serverApi = serverApi;
        listCache = new ListResultCache();
        objectCache = new ObjectResultCache();
    }

    public LiveData<Result<DeviceIdResponse>> fetchDevice(
            String key, String path, String deviceId) {
        final MutableLiveData<Result<DeviceIdResponse>> dataLiveData = new MutableLiveData<>();

        // On success, the cached list and device are refreshed before the response is posted, so
        // those loads have already started when observers react.
        serverApi.pairDevice(path, deviceId)
                 .then(dataResponse -> onDeviceFetched(key, path, dataLiveData, dataResponse))
                 .exceptionally(error -> onFetchFailed(dataLiveData, error));

        return dataLiveData;
    }

    private Object onDeviceFetched(String key, String path, MutableLiveData<Result<DeviceIdResponse>> dataLiveData, DeviceIdResponse dataResponse) {
        fetchEventList(key, path, true);
        // Not forced: the network is skipped when a fresh device result is already cached.
        fetchObject(key, path, dataResponse.getDeviceId());
        dataLiveData.postValue(new Result<>(dataResponse));
        return null;
    }

    /**
     * Failures reach only the returned LiveData. Cached list and device entries are left
     * unchanged.
     */
    private static Object onFetchFailed(MutableLiveData<Result<DeviceIdResponse>> dataLiveData, Throwable error) {
        dataLiveData.postValue(new Result<>(error));
        return null;
    }

    public LiveData<Result<String>> fetchDeviceSetting(String key, String path, String deviceId) {
        final MutableLiveData<Result<String>> dataLiveData = new MutableLiveData<>();

        serverApi.deleteCareGiver(key, path, deviceId)
                 .then(dataResponse -> onSettingFetched(dataLiveData, key, path, dataResponse))
                 .exceptionally(error -> onSettingFailed(dataLiveData, error));

        return dataLiveData;
    }

    /**
     * The result is posted first. The refreshed list arrives separately through the list cache's
     * LiveData.
     */
    private Object onSettingFetched(MutableLiveData<Result<String>> dataLiveData, String key, String path, String dataResponse) {
        dataLiveData.postValue(new Result<>(dataResponse));
        fetchEventList(key, path, true);
        return null;
    }

    private static Object onSettingFailed(MutableLiveData<Result<String>> dataLiveData, Throwable error) {
        dataLiveData.postValue(new Result<>(error));
        return null;
    }

    public LiveData<Result<PairedDevice>> fetchDeviceStates(
            String key, String path, CloudDevice device) {
        final MutableLiveData<Result<PairedDevice>> dataLiveData = new MutableLiveData<>();

        serverApi.linkCareGiver(key, device.getId(), device, path)
                 .then(dataResponse -> onStatesFetched(key, path, dataLiveData, dataResponse))
                 .exceptionally(error -> onStatesFailed(dataLiveData, error));

        return dataLiveData;
    }

    private Object onStatesFetched(String key, String path, MutableLiveData<Result<PairedDevice>> dataLiveData, PairedDevice dataResponse) {
        fetchEventList(key, path, true);
        // Unlike the pairing path, this forces a device reload even when the cached result is
        // fresh.
        fetchObjectWithRefresh(key, path, dataResponse.getId(), true);
        dataLiveData.postValue(new Result<>(dataResponse));
        return null;
    }

    private static Object onStatesFailed(MutableLiveData<Result<PairedDevice>> dataLiveData, Throwable error) {
        dataLiveData.postValue(new Result<>(error));
        return null;
    }

    public void clear() {

    }

    private ServerAPI.NetFuture<ApiResponse,ApiResponse> fetchEvents(
            String path) {
        return serverApi.listDevices(path);
    }

    /**
     * Returns the cached LiveData at once. A request is issued only when nothing is cached, the
     * cached result is not fresh, or refresh is true. Until it completes, observers keep the
     * previous value. Overlapping calls each send a request, and the last one posted wins.
     */
    public LiveData<CachedDeviceResult> fetchEventList(
            final String key, String path, boolean refresh) {
        MutableLiveData<CachedDeviceResult> cacheLiveData = listCache.liveDataFor(key);
        if (cacheLiveData.getValue() == null || !cacheLiveData.getValue().isFresh() || refresh) {
            fetchEvents(path)
                    .then(response -> onEventsFetched(key, response))
                    .exceptionally(error -> onEventsFailed(key, error));
        }

        return cacheLiveData;
    }

    /**
     * Only devices with type 1 are cached. For example, a response with types 1, 2, 1 caches two
     * devices. An empty response caches an empty list, not an error.
     */
    private Object onEventsFetched(String key, ApiResponse response) {
        // A new list is built, so the server response object is not modified.
        ApiResponse result = new ApiResponse();
        for (PairedDevice device : response) {
            if (device.getDeviceType() == 1) {
                result.add(device);
            }
        }

        listCache.postResult(key, result);
        return null;
    }

    private Object onEventsFailed(String key, Throwable error) {
        listCache.postError(key, error);
        return null;
    }

    public LiveData<TimedResult> fetchObject(String key, String deviceName, String deviceVar) {
        return fetchObjectWithRefresh(key, deviceName, deviceVar, false);
    }

    /**
     * The cache entry is chosen by deviceVar. Calls with different key values but the same
     * deviceVar share one LiveData.
     */
    public LiveData<TimedResult> fetchObjectWithRefresh(String key, String deviceName, String deviceVar, boolean refresh) {
        MutableLiveData<TimedResult> liveData = objectCache.liveDataFor(deviceVar);
        if (liveData.getValue() == null || !liveData.getValue().isFresh() || refresh) {
            serverApi.getDevice(deviceName, deviceVar)
                     .then(dataRes -> onObjectFetched(deviceVar, dataRes))
                     .exceptionally(error -> onObjectFailed(deviceVar, error));
        }

        return liveData;
    }

    private Object onObjectFetched(String key, Device device) {
        objectCache.postResult(key, device);
        return null;
    }

    private Object onObjectFailed(String key, Throwable error) {
        objectCache.postError(key, error);
        return null;
    }

    /**
     * Not cached: every call sends a new request and returns a new LiveData.
     */
    public LiveData<Result<DeviceConfig>> fetchByIndex(String path, String deviceId, final int index) {
        final MutableLiveData<Result<DeviceConfig>> dataLiveData = new MutableLiveData<>();

        serverApi.getDeviceConfig(path, deviceId, index)
                 .then(dataResponse -> onIndexFetched(dataLiveData, dataResponse))
                 .exceptionally(throwable -> onIndexFailed(dataLiveData, throwable));

        return dataLiveData;
    }

    private static Object onIndexFetched(MutableLiveData<Result<DeviceConfig>> dataLiveData, DeviceConfig dataResponse) {
        dataLiveData.postValue(new Result<>(dataResponse));
        return null;
    }

    private static Object onIndexFailed(MutableLiveData<Result<DeviceConfig>> dataLiveData, Throwable throwable) {
        dataLiveData.postValue(new Result<>(throwable));
        return null;
    }

    public LiveData<Result<DeviceConfigUpdate>> fetchFiltered(String path, String deviceId, DeviceConfigUpdate deviceConfig) {
        final MutableLiveData<Result<DeviceConfigUpdate>> dataLiveData = new MutableLiveData<>();

        serverApi.updateDeviceConfig(path, deviceId, deviceConfig)
                 .then(dataResponse -> onFilteredFetched(dataLiveData, dataResponse))
                 .exceptionally(throwable -> onFilteredFailed(dataLiveData, throwable));

        return dataLiveData;
    }

    /**
     * Only the contained config is passed to observers. The surrounding result is dropped.
     */
    private static Object onFilteredFetched(MutableLiveData<Result<DeviceConfigUpdate>> dataLiveData, DeviceConfigResult dataResponse) {
        dataLiveData.postValue(new Result<>(dataResponse.getConfig()));
        return null;
    }

    private static Object onFilteredFailed(MutableLiveData<Result<DeviceConfigUpdate>> dataLiveData, Throwable throwable) {
        dataLiveData.postValue(new Result<>(throwable));
        return null;
    }
}
