package com.cyteria.home.companion.presentation.pairing.gen2.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.pairing.LocationStateMonitor;
import com.cyteria.home.companion.pairing.PairingController;
import com.cyteria.home.companion.pairing.WifiStateChecker;
import com.cyteria.home.companion.pairing.esp.WifiStateMonitor;

/**
 * Holds the dependencies for PairingGen2ViewModel and passes all five to each instance,
 * authSession included.
 */
public class PairingGen2ViewModelFactory implements ViewModelProvider.Factory {

    private final PairingController pairingRepository;
    private final WifiStateMonitor espWifiManager;
    private final AuthManager authSession;
    private final LocationStateMonitor locationStatus;
    private final WifiStateChecker wifiChecker;

    public PairingGen2ViewModelFactory(PairingController pairingRepository,
                                       WifiStateMonitor espWifiManager,
                                       AuthManager authSession,
                                       LocationStateMonitor locationStatus,
                                       WifiStateChecker wifiChecker) {
        this.pairingRepository = pairingRepository;
        this.espWifiManager = espWifiManager;
        this.authSession = authSession;
        this.locationStatus = locationStatus;
        this.wifiChecker = wifiChecker;
    }
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also matches a request for a supertype of PairingGen2ViewModel, and
        // that request gets this view model too.
        if (modelClass.isAssignableFrom(PairingGen2ViewModel.class)) {
            return (T) new PairingGen2ViewModel(pairingRepository, espWifiManager, authSession, locationStatus, wifiChecker);
        }
        // Any other requested class fails here instead of being built some other way.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
