/*
 * Holds the device shown on the room-learning screen and exposes its learning status from the
 * device-state tracker. The device is kept in a LiveData so that setting it switches the status
 * stream to that device's state. The user passed in is stored alongside the device.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceStateTracker;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.net.PairedDevice;

public class RoomLearningViewModel extends ViewModel {

    private final DeviceStateTracker repository;

    private AuthUser currentUser;

    private LiveData<DeviceState> learningStatusLiveData;

    private MutableLiveData<PairedDevice> deviceLiveData;

    public RoomLearningViewModel(DeviceStateTracker repository) {
        this.repository = repository;
        deviceLiveData = new MutableLiveData<>();

        // switchMap stops following the previous device's state and starts on the new one's each
        // time a device is posted. Nothing is emitted before the first device.
        learningStatusLiveData = Transformations.switchMap(deviceLiveData,
                device -> loadLearningStatus(device));
    }

    private LiveData loadLearningStatus(PairedDevice device) {
        return repository.getDeviceState(device.getId());
    }

    public void setDevice(PairedDevice device) {
        // postValue hands the value to the main thread later, so it can be called from any thread,
        // but getDevice() does not return the new device until then.
        deviceLiveData.postValue(device);
    }

    public void setUser(AuthUser user) {
        currentUser = user;
    }

    public PairedDevice getDevice() {
        return deviceLiveData.getValue();
    }

    public LiveData<DeviceState> getLearningStatus() { return learningStatusLiveData;}
}
