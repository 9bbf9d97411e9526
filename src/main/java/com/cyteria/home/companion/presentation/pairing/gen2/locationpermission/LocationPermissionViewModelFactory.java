/*
 * A ViewModelProvider factory that wraps the monitor given at construction; each create call
 * builds a new LocationPermissionViewModel around that same monitor.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.locationpermission;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.pairing.LocationStateMonitor;

public class LocationPermissionViewModelFactory implements ViewModelProvider.Factory {
    private final LocationStateMonitor locationStatus;

    public LocationPermissionViewModelFactory(LocationStateMonitor locationStatus) {
        this.locationStatus = locationStatus;
    }

    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This check also passes when a supertype such as ViewModel is requested; any other class
        // throws.
        if (modelClass.isAssignableFrom(LocationPermissionViewModel.class)) {
            return (T) new LocationPermissionViewModel(locationStatus);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
