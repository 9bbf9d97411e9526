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
 * Two chained lookups: a posted PairedDevice triggers a connection fetch that yields a Device
 * result, and a posted Device triggers a fetch of that device's state.
 */
public class DeviceStatusViewModel extends ViewModel {

    private LiveData<TimedResult> deviceStatus;
    private AuthUser user;
    private DeviceStateTracker statusRepository;
    private DeviceRepository connectionRepository;
    private MutableLiveData<PairedDevice> deviceTrigger;
    private MutableLiveData<Device> statusTrigger;
    private LiveData<DeviceState> statusLiveData;

    public DeviceStatusViewModel(DeviceStateTracker statusRepository,
                                 DeviceRepository connectionRepository){
        this.statusRepository = statusRepository;
        this.connectionRepository = connectionRepository;
        this.deviceTrigger = new MutableLiveData<>();
        this.deviceStatus = Transformations.switchMap(deviceTrigger, this::loadConnection);
        this.statusTrigger = new MutableLiveData<>();
        this.statusLiveData = Transformations.switchMap(statusTrigger, this::loadStatus);
    }

    private LiveData loadStatus(Device device) {
        // A null device still queries the repository, with a null id.
        String id = device != null ? device.getId() : null;
        return statusRepository.getDeviceState(id);
    }

    /**
     * The user is a plain field, not a trigger, and is read only when a device is posted, so
     * setUser must come before setDevice. With no user or device, an empty LiveData that never
     * emits is returned.
     */
    private LiveData loadConnection(PairedDevice pairedDevice) {
        if (user != null && pairedDevice != null) {
            return connectionRepository.loadDevice(user.getUid(), user.getToken(), pairedDevice.getId());
        }
        return new MutableLiveData<>();
    }

    public LiveData<TimedResult> getDeviceStatusData() {
        return deviceStatus;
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
     * Null until the first connection result that carries a value arrives; the value is cast to
     * Device.
     */
    public Device getCurrentDevice(){
        return deviceStatus.getValue() != null && deviceStatus.getValue().getValue() != null ?(Device)deviceStatus.getValue().getValue() : null;
    }

    public LiveData<DeviceState> getStatusLiveData() {
        return statusLiveData;
    }

}
