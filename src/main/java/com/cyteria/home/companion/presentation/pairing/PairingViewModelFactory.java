/*
 * Creates the activity's PairingViewModel from the three services passed to it, and rejects any
 * other class.
 */
package com.cyteria.home.companion.presentation.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.data.DeviceStateManager;

public class PairingViewModelFactory implements ViewModelProvider.Factory {
    private final AuthManager auth;
    private final DeviceStateManager deviceStateManager;
    private final AnalyticsTracker analyticsTracker;

    public PairingViewModelFactory(AuthManager authManager, DeviceStateManager deviceStateManager, AnalyticsTracker analyticsTracker) {
        this.auth = authManager;
        this.deviceStateManager = deviceStateManager;
        this.analyticsTracker = analyticsTracker;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts PairingViewModel or any supertype of it, such as ViewModel,
        // because either type can hold the new instance; any other class throws.
        if (modelClass.isAssignableFrom(PairingViewModel.class)) {
            //noinspection unchecked
            return (T) new PairingViewModel(auth, deviceStateManager, analyticsTracker);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
