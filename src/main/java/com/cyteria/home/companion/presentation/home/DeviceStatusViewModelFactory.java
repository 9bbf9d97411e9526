/*
 * Supplies a DeviceStatusViewModel built with the two repositories given at construction, passing
 * them in the order that view model's constructor expects: state tracker first, then device
 * repository.
 */
package com.cyteria.home.companion.presentation.home;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateTracker;

public class DeviceStatusViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private DeviceRepository deviceRepository;
    private DeviceStateTracker statusRepository;

    public DeviceStatusViewModelFactory(DeviceRepository deviceRepository,
                                        DeviceStateTracker statusRepository) {
        this.deviceRepository = deviceRepository;
        this.statusRepository = statusRepository;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not checked; a DeviceStatusViewModel is returned for every request.
        return (T)new DeviceStatusViewModel(statusRepository,
                deviceRepository);
    }

}
