/*
 * Tracks the device being paired and derives, from the shared device-state map, whether that
 * device has reached the unpair phase. setDevice reports the device to DeviceStateManager and
 * records it as current, and unpairRequired is recomputed from the map through isUnpairing.
 */
package com.cyteria.home.companion.presentation.pairing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.net.PairedDevice;

import java.util.Map;

public class PairingViewModel extends ViewModel {

    private final AuthManager auth;
    private final DeviceStateManager deviceStateManager;
    /**
     * Recomputed only when the state map emits, not when currentDevice changes.
     */
    private final LiveData<Boolean> unpairRequired;
    private final MutableLiveData<PairedDevice> currentDevice;
    private AnalyticsTracker analyticsTracker;

    public PairingViewModel(AuthManager auth, DeviceStateManager deviceStateManager, AnalyticsTracker analyticsTracker) {
        this.auth = auth;
        this.deviceStateManager = deviceStateManager;
        this.analyticsTracker = analyticsTracker;
        this.currentDevice = new MutableLiveData<>();
        unpairRequired = Transformations.map(deviceStateManager.getStates(), this::isUnpairing);
    }

    /**
     * True only when the current device has a holder whose latest state has a phase equal to
     * "unpair". A missing device, a missing holder, a missing state or any other phase gives
     * false.
     */
    private Boolean isUnpairing(Map<String, DeviceStatusHolder> states) {
        PairedDevice device = currentDevice.getValue();
        if (device != null) {
            DeviceStatusHolder holder = states.get(device.getId());
            if (holder != null && holder.getLatestState() != null) {
                return "unpair".equals(holder.getLatestState().getPhase());
            }
        }
        return false;
    }

    public LiveData<Boolean> getUnpairRequired() {
        return unpairRequired;
    }

    public void setDevice(PairedDevice device) {
        deviceStateManager.onDeviceUpdated(device);
        // postValue applies the device later, on the main thread, so a state emission that arrives
        // first is still checked against the previous device.
        currentDevice.postValue(device);
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }


}
