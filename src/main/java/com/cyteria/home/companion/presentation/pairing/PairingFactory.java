/*
 * Builds the pairing presenter together with a location monitor and a Wi-Fi checker, and serves
 * four gen2 view models by looking up each requested class in a map of per-class factories. The
 * monitor and checker passed to the presenter are the same instances passed to the registered
 * factories, so the presenter and those view models share them. The activity reads the presenter
 * through getFlow and calls release on destroy, which drops every reference.
 */
package com.cyteria.home.companion.presentation.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.pairing.LocationStateMonitor;
import com.cyteria.home.companion.pairing.WifiStateChecker;
import com.cyteria.home.companion.presentation.pairing.gen2.locationpermission.LocationPermissionViewModel;
import com.cyteria.home.companion.presentation.pairing.gen2.locationpermission.LocationPermissionViewModelFactory;
import com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingGen2ViewModel;
import com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingGen2ViewModelFactory;
import com.cyteria.home.companion.presentation.pairing.gen2.validwifirequired.WifiRequiredViewModel;
import com.cyteria.home.companion.presentation.pairing.gen2.validwifirequired.WifiRequiredViewModelFactory;

import java.util.HashMap;
import java.util.Map;

public class PairingFactory implements ViewModelProvider.Factory {

    private Map<Class<? extends ViewModel>, ViewModelProvider.Factory> factories;
    private LocationStateMonitor locationMonitor;
    /**
     * One checker, shared by the presenter and by the Wi-Fi-required and gen2 pairing factories.
     */
    private WifiStateChecker wifiChecker = new WifiStateChecker();
    private PairingPresenter flow;

    public PairingFactory(CyteriaHomeCompanionApplication application,
                          PairingView view,
                          PairingViewModel pairingViewModel) {
        locationMonitor = new LocationStateMonitor(application);

        AuthManager auth = application.getAuthManager();
        // The user is the auth LiveData's current value at construction, read once, so it is null
        // if no value has been set; later changes are not seen here.
        flow = new PairingPresenter(view,
                application.getEspPairing(),
                wifiChecker,
                locationMonitor,
                pairingViewModel,
                auth.getUserLiveData().getValue());

        factories = new HashMap<>();
        registerFactories(application);
    }

    private void registerFactories(CyteriaHomeCompanionApplication application) {
        factories.put(LocationPermissionViewModel.class, new LocationPermissionViewModelFactory(locationMonitor));
        factories.put(WifiRequiredViewModel.class, new WifiRequiredViewModelFactory(application.getEspPairing(), wifiChecker));
        factories.put(PairingGen2ViewModel.class, new PairingGen2ViewModelFactory(
                application.getPairingManager(),
                application.getEspPairing(),
                application.getAuthManager(),
                locationMonitor,
                wifiChecker));
        // Fully qualified because this package has a different class with the same simple name.
        factories.put(com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingViewModel.class,
                new com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingViewModelFactory(application.getPairingManager()));
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The lookup uses the exact requested class, the matching factory builds the instance, and
        // the result is cast to T without a check.
        return (T) factories.get(modelClass).create(modelClass);
    }

    public PairingPresenter getFlow() {
        return flow;
    }

    /**
     * Called from the activity's onDestroy. Afterwards getFlow returns null.
     */
    public void release() {
        wifiChecker = null;
        locationMonitor = null;
        flow = null;
        factories = null;
    }
}
