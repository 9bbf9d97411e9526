/*
 * A ViewModelProvider factory that hands the DeviceStateManager given at construction to each new
 * MyDevicesViewModel.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.data.DeviceStateManager;

/**
 * Builds MyDevicesViewModel on the application's DeviceStateManager.
 */
public class MyDevicesViewModelFactory implements ViewModelProvider.Factory {
    private final DeviceStateManager repository;

    public MyDevicesViewModelFactory(DeviceStateManager repository) {
        this.repository = repository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts any supertype, such as ViewModel itself; any other class
        // throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(MyDevicesViewModel.class)) {
            return (T) new MyDevicesViewModel(repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
