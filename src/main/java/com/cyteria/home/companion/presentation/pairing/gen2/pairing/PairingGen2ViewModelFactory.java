/*
 * A ViewModelProvider factory whose dependencies are fixed when it is constructed; each create
 * call returns a new PairingGen2ViewModel.
 */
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
 * authManager included.
 */
public class PairingGen2ViewModelFactory implements ViewModelProvider.Factory {

    private final PairingController pairingController;
    private final WifiStateMonitor wifiMonitor;
    private final AuthManager authManager;
    private final LocationStateMonitor locationStatus;
    private final WifiStateChecker wifiChecker;

    /**
     * The references are stored as given, and every ViewModel this factory creates shares the same
     * instances.
     */
    public PairingGen2ViewModelFactory(PairingController pairingController,
                                       WifiStateMonitor wifiMonitor,
                                       AuthManager authManager,
                                       LocationStateMonitor locationStatus,
                                       WifiStateChecker wifiChecker) {
        this.pairingController = pairingController;
        this.wifiMonitor = wifiMonitor;
        this.authManager = authManager;
        this.locationStatus = locationStatus;
        this.wifiChecker = wifiChecker;
    }
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The check passes for PairingGen2ViewModel and for any of its supertypes, such as
        // ViewModel.
        if (modelClass.isAssignableFrom(PairingGen2ViewModel.class)) {
            return (T) new PairingGen2ViewModel(pairingController, wifiMonitor, authManager, locationStatus, wifiChecker);
        }
        // Any other requested class is rejected, so this factory cannot build a different
        // ViewModel by mistake.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
