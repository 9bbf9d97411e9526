/*
 * setUser must come before setDevice, because loadDevice reads the stored user when the posted
 * device arrives. Without a user, it yields a LiveData that never emits. The screen observes the
 * device result and passes the Device to setStatus, and loadStatus then asks the state tracker for
 * that device's state. Both triggers use postValue, so each lookup begins on a later main-thread
 * pass.
 */
package com.cyteria.home.companion.presentation.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateTracker;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.data.TimedResult;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * Two chained lookups: a posted PairedDevice triggers a device fetch that yields a Device
 * result, and a posted Device triggers a fetch of that device's state.
 */
public class DeviceStatusViewModel extends ViewModel {

    /**
     * getCurrentDevice reads the latest value held here.
     */
    private LiveData<TimedResult> deviceResult;
    private AuthUser user;
    private DeviceStateTracker statusRepository;
    private DeviceRepository deviceRepository;
    private MutableLiveData<PairedDevice> deviceTrigger;
    private MutableLiveData<Device> statusTrigger;
    private LiveData<DeviceState> statusLiveData;

    public DeviceStatusViewModel(DeviceStateTracker statusRepository,
                                 DeviceRepository deviceRepository){
        this.statusRepository = statusRepository;
        this.deviceRepository = deviceRepository;
        this.deviceTrigger = new MutableLiveData<>();
        this.deviceResult = Transformations.switchMap(deviceTrigger, this::loadDevice);
        this.statusTrigger = new MutableLiveData<>();
        this.statusLiveData = Transformations.switchMap(statusTrigger, this::loadStatus);
    }

    private LiveData loadStatus(Device device) {
        // A null device still asks the tracker for state, passing a null id.
        String id = device != null ? device.getId() : null;
        return statusRepository.getDeviceState(id);
    }

    private LiveData loadDevice(PairedDevice pairedDevice) {
        if (user != null && pairedDevice != null) {
            return deviceRepository.loadDevice(user.getUid(), user.getToken(), pairedDevice.getId());
        }
        // With no user or no device, the result switches to a source that never emits, so
        // observers receive nothing new.
        return new MutableLiveData<>();
    }

    public LiveData<TimedResult> getDeviceResult() {
        return deviceResult;
    }

    public void setUser(AuthUser user) {
        this.user = user;
    }

    public void setStatus(Device device) {
        statusTrigger.postValue(device);
    }

    public void setDevice(PairedDevice pairedDevice) {
        deviceTrigger.postValue(pairedDevice);
    }
    /**
     * Null until the first device result that carries a value arrives, then that result's
     * Device.
     */
    public Device getCurrentDevice(){
        // Both the outer result and its inner value are checked, so a result without a Device also
        // gives null.
        return deviceResult.getValue() != null && deviceResult.getValue().getValue() != null ? deviceResult.getValue().getValue() : null;
    }

    public LiveData<DeviceState> getStatusLiveData() {
        return statusLiveData;
    }

}
