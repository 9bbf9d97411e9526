/*
 * Lets the view model provider build RoomOccupancyViewModel, whose constructor needs a
 * DeviceStateManager and a DeviceRepository, by handing the two instances given here to each new
 * model. Any class the check does not accept is rejected with IllegalArgumentException.
 */
package com.cyteria.home.companion.presentation.roomoccupancy;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateManager;

public class RoomOccupancyViewModelFactory implements ViewModelProvider.Factory {

    private final DeviceStateManager stateManager;
    private DeviceRepository deviceRepository;

    public RoomOccupancyViewModelFactory(DeviceStateManager stateManager,
                                          DeviceRepository deviceRepository) {
        this.stateManager = stateManager;
        this.deviceRepository = deviceRepository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts RoomOccupancyViewModel and its supertypes, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(RoomOccupancyViewModel.class)) {
            //noinspection unchecked
            return (T) new RoomOccupancyViewModel(stateManager, deviceRepository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
