/*
 * Wraps ServerAPI calls about paired devices, caregiver links and device configs in LiveData for
 * the UI. One-shot calls (pair, delete, link, config load and config update) each return their own
 * new MutableLiveData, which is posted a Result holding either the response or the error. The
 * device list and single devices go through ListResultCache, keyed by uid, and ObjectResultCache,
 * keyed by deviceId. Callers asking for the same key share one LiveData, and a request is sent
 * only when the entry is empty, no longer fresh, or a refresh is forced. Successful pair, link and
 * delete calls reload those caches so their observers see the change.
 */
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

public class DeviceRepository {
    /**
     * Single devices keyed by deviceId; list results are keyed by uid in listCache.
     */
    private final ObjectResultCache objectCache;
    private final ListResultCache listCache;
    private final ServerAPI serverApi;

    public DeviceRepository(ServerAPI serverApi) {
        this.serverApi = serverApi;
        listCache = new ListResultCache();
        objectCache = new ObjectResultCache();
    }

    /**
     * Returns at once; the LiveData stays empty until the server answers.
     */
    public LiveData<Result<DeviceIdResponse>> pairDevice(
            String uid, String token, String pairingId) {
        final MutableLiveData<Result<DeviceIdResponse>> dataLiveData = new MutableLiveData<>();

        serverApi.pairDevice(token, pairingId)
                 .then(dataResponse -> onPaired(uid, token, dataLiveData, dataResponse))
                 .exceptionally(error -> onFetchFailed(dataLiveData, error));

        return dataLiveData;
    }

    private Object onPaired(String uid, String token, MutableLiveData<Result<DeviceIdResponse>> dataLiveData, DeviceIdResponse dataResponse) {
        // The list reload is forced, while the device itself goes through the non-refresh overload
        // and is fetched only if its cache entry is empty or no longer fresh.
        loadDevices(uid, token, true);
        loadDevice(uid, token, dataResponse.getDeviceId());
        // Both reloads are started before the caller is told of success, so this Result can arrive
        // while those fetches are still in flight.
        dataLiveData.postValue(new Result<>(dataResponse));
        return null;
    }

    private static Object onFetchFailed(MutableLiveData<Result<DeviceIdResponse>> dataLiveData, Throwable error) {
        dataLiveData.postValue(new Result<>(error));
        return null;
    }

    public LiveData<Result<String>> deleteCareGiver(String uid, String token, String deviceId) {
        final MutableLiveData<Result<String>> dataLiveData = new MutableLiveData<>();

        serverApi.deleteCareGiver(uid, token, deviceId)
                 .then(dataResponse -> onCareGiverDeleted(dataLiveData, uid, token, dataResponse))
                 .exceptionally(error -> onDeleteFailed(dataLiveData, error));

        return dataLiveData;
    }

    private Object onCareGiverDeleted(MutableLiveData<Result<String>> dataLiveData, String uid, String token, String dataResponse) {
        // Unlike pairing and linking, the caller's Result is posted before the list reload starts,
        // and no single-device entry is reloaded.
        dataLiveData.postValue(new Result<>(dataResponse));
        loadDevices(uid, token, true);
        return null;
    }

    private static Object onDeleteFailed(MutableLiveData<Result<String>> dataLiveData, Throwable error) {
        dataLiveData.postValue(new Result<>(error));
        return null;
    }

    public LiveData<Result<PairedDevice>> linkCareGiver(
            String uid, String token, CloudDevice device) {
        final MutableLiveData<Result<PairedDevice>> dataLiveData = new MutableLiveData<>();

        // The device's id is sent alongside the whole device object.
        serverApi.linkCareGiver(uid, device.getId(), device, token)
                 .then(dataResponse -> onCareGiverLinked(uid, token, dataLiveData, dataResponse))
                 .exceptionally(error -> onLinkFailed(dataLiveData, error));

        return dataLiveData;
    }

    private Object onCareGiverLinked(String uid, String token, MutableLiveData<Result<PairedDevice>> dataLiveData, PairedDevice dataResponse) {
        loadDevices(uid, token, true);
        // Refresh is forced here, so the linked device is fetched again even when its cache entry
        // is still fresh.
        loadDevice(uid, token, dataResponse.getId(), true);
        dataLiveData.postValue(new Result<>(dataResponse));
        return null;
    }

    private static Object onLinkFailed(MutableLiveData<Result<PairedDevice>> dataLiveData, Throwable error) {
        dataLiveData.postValue(new Result<>(error));
        return null;
    }

    public void clear() {

    }

    private ServerAPI.NetFuture<ApiResponse,ApiResponse> listDevices(
            String token) {
        return serverApi.listDevices(token);
    }

    /**
     * Returns the shared LiveData for uid at once, still holding any earlier value while a new
     * request runs. That value is replaced only when the response arrives, so two calls made
     * before then each start a request.
     */
    public LiveData<CachedDeviceResult> loadDevices(
            final String uid, String token, boolean refresh) {
        MutableLiveData<CachedDeviceResult> cacheLiveData = listCache.liveDataFor(uid);
        if (cacheLiveData.getValue() == null || !cacheLiveData.getValue().isFresh() || refresh) {
            // The request itself needs only the token; the result is filed under uid.
            listDevices(token)
                    .then(response -> onDevicesListed(uid, response))
                    .exceptionally(error -> onDevicesFailed(uid, error));
        }

        return cacheLiveData;
    }

    private Object onDevicesListed(String uid, ApiResponse response) {
        ApiResponse result = new ApiResponse();
        // Only devices of type 1 are kept, so a response holding only other types caches an empty
        // list.
        for (PairedDevice device : response) {
            if (device.getDeviceType() == 1) {
                result.add(device);
            }
        }

        listCache.postResult(uid, result);
        return null;
    }

    private Object onDevicesFailed(String uid, Throwable error) {
        // The error replaces any list cached earlier for this uid.
        listCache.postError(uid, error);
        return null;
    }

    public LiveData<TimedResult> loadDevice(String uid, String token, String deviceId) {
        return loadDevice(uid, token, deviceId, false);
    }

    /**
     * The cache entry is chosen by deviceId. Calls with different uid values but the same
     * deviceId share one LiveData.
     */
    public LiveData<TimedResult> loadDevice(String uid, String token, String deviceId, boolean refresh) {
        MutableLiveData<TimedResult> liveData = objectCache.liveDataFor(deviceId);
        // TimedResult.isFresh treats entries older than 3600 ms as stale, so a call made more than
        // 3.6 seconds after the last post fetches again even without refresh.
        if (liveData.getValue() == null || !liveData.getValue().isFresh() || refresh) {
            serverApi.getDevice(token, deviceId)
                     .then(dataRes -> onDeviceLoaded(deviceId, dataRes))
                     .exceptionally(error -> onDeviceFailed(deviceId, error));
        }

        return liveData;
    }

    private Object onDeviceLoaded(String deviceId, Device device) {
        // Success and failure post to the same deviceId entry, so the latest outcome replaces the
        // earlier one.
        objectCache.postResult(deviceId, device);
        return null;
    }

    private Object onDeviceFailed(String deviceId, Throwable error) {
        objectCache.postError(deviceId, error);
        return null;
    }

    /**
     * Not cached: every call sends its own request and returns its own LiveData, and maxCount is
     * passed to the server unchanged.
     */
    public LiveData<Result<DeviceConfig>> loadDeviceConfigs(String token, String deviceId, final int maxCount) {
        final MutableLiveData<Result<DeviceConfig>> dataLiveData = new MutableLiveData<>();

        serverApi.getDeviceConfig(token, deviceId, maxCount)
                 .then(dataResponse -> onConfigsLoaded(dataLiveData, dataResponse))
                 .exceptionally(throwable -> onConfigsFailed(dataLiveData, throwable));

        return dataLiveData;
    }

    private static Object onConfigsLoaded(MutableLiveData<Result<DeviceConfig>> dataLiveData, DeviceConfig dataResponse) {
        dataLiveData.postValue(new Result<>(dataResponse));
        return null;
    }

    private static Object onConfigsFailed(MutableLiveData<Result<DeviceConfig>> dataLiveData, Throwable throwable) {
        dataLiveData.postValue(new Result<>(throwable));
        return null;
    }

    public LiveData<Result<DeviceConfigUpdate>> updateDeviceConfig(String token, String deviceId, DeviceConfigUpdate deviceConfig) {
        final MutableLiveData<Result<DeviceConfigUpdate>> dataLiveData = new MutableLiveData<>();

        serverApi.updateDeviceConfig(token, deviceId, deviceConfig)
                 .then(dataResponse -> onConfigUpdated(dataLiveData, dataResponse))
                 .exceptionally(throwable -> onConfigUpdateFailed(dataLiveData, throwable));

        return dataLiveData;
    }

    private static Object onConfigUpdated(MutableLiveData<Result<DeviceConfigUpdate>> dataLiveData, DeviceConfigResult dataResponse) {
        // The server answers with a DeviceConfigResult; only its inner config reaches the caller,
        // matching the LiveData's DeviceConfigUpdate type.
        dataLiveData.postValue(new Result<>(dataResponse.getConfig()));
        return null;
    }

    private static Object onConfigUpdateFailed(MutableLiveData<Result<DeviceConfigUpdate>> dataLiveData, Throwable throwable) {
        dataLiveData.postValue(new Result<>(throwable));
        return null;
    }
}
