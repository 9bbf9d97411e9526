package com.cyteria.home.companion.presentation.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.data.DeviceStateManager;

/**
 * Builds only PairingViewModel.
 */
public class PairingViewModelFactory implements ViewModelProvider.Factory {
    private final AuthManager auth;
    private final DeviceStateManager deviceRepository;
    private final AnalyticsTracker pairingSettings;

    public PairingViewModelFactory(AuthManager manager, DeviceStateManager deviceRepository, AnalyticsTracker pairingSettings) {
        this.auth = manager;
        this.deviceRepository = deviceRepository;
        this.pairingSettings = pairingSettings;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Matches PairingViewModel and any of its supertypes, such as ViewModel itself. Any other
        // class throws.
        if (modelClass.isAssignableFrom(PairingViewModel.class)) {
            //noinspection unchecked
            return (T) new PairingViewModel(auth, deviceRepository, pairingSettings);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
