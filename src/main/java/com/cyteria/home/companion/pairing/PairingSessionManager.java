/*
 * Registers pairing codes with the cloud for the signed-in user and records, in memory, when each
 * device id was paired, so that devices paired within the last minute can be recognised. It also
 * holds an optional pending name, which pairDevice clears after noting in hadPendingName whether
 * one was set.
 */
package com.cyteria.home.companion.pairing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.net.DeviceIdResponse;

import java.util.HashMap;
import java.util.Map;

public class PairingSessionManager {
    private final AuthManager authManager;
    private final DeviceRepository cloudRepository;
    private MutableLiveData<String> pendingName;
    private boolean hadPendingName;
    private Map<String, Long> lastPairTimes;

    public PairingSessionManager(AuthManager authManager, DeviceRepository cloudRepository) {
        this.authManager = authManager;
        this.cloudRepository = cloudRepository;
        pendingName = new MutableLiveData<>();
        lastPairTimes = new HashMap<>();
    }


    /**
     * Requires a signed-in user, because the uid and token are read straight from the current user
     * and a null user throws. The setValue call means this must run on the main thread.
     */
    public LiveData<Result<DeviceIdResponse>> pairDevice(String pairingCode) {
        hadPendingName = pendingName.getValue() != null;
        pendingName.setValue(null);
        return Transformations.map(cloudRepository.pairDevice(authManager.getUserLiveData().getValue().getUid(),
                authManager.getUserLiveData().getValue().getToken(),
                pairingCode), this::recordPairTime);
    }

    private Result recordPairTime(Result<DeviceIdResponse> response) {
        // Only successful responses record a time, keyed by the returned device id.
        if (response != null && response.getError() == null) {
            lastPairTimes.put(response.getValue().getId(), System.currentTimeMillis());
        }
        return response;
    }


    public void setPendingName(String pendingName) {
        this.pendingName.setValue(pendingName);
    }

    public boolean isPending() {
        return pendingName.getValue() != null;
    }

    public boolean wasRecentlyPaired(String id) {
        // Unknown ids have a last time of 0, so they never count as recent; a device paired 30000
        // ms ago counts as recent, and one paired 60000 ms ago does not.
        if (System.currentTimeMillis() - getLastPairTime(id) < 60_000) {
            return true;
        }
        return false;
    }

    public void clear() {
    }

    public long getLastPairTime(String deviceId) {
        return lastPairTimes.containsKey(deviceId) ?
                lastPairTimes.get(deviceId) : 0;
    }
}
