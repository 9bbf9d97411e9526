/*
 * Holds no state of its own: it forwards the location step's three queries to the
 * LocationStateMonitor it was constructed with.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.locationpermission;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.pairing.LocationStateMonitor;

public class LocationPermissionViewModel extends ViewModel {
    private final LocationStateMonitor locationStatus;

    public LocationPermissionViewModel(LocationStateMonitor locationStatus) {
        this.locationStatus = locationStatus;
    }

    public boolean isLocationPermissionMissing() {
        return locationStatus.needsLocationPermission();
    }

    public boolean isLocationDisabled() {
        return locationStatus.isLocationServiceDisabled();
    }

    /**
     * Returns the monitor's own LiveData, so every observer of this ViewModel shares it.
     */
    public LiveData<Boolean> observeLocationEnabled() {
        return locationStatus.getEnabledState();
    }
}
