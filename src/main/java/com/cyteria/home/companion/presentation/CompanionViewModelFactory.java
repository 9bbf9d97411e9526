package com.cyteria.home.companion.presentation;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.cache.ServerRepository;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateTracker;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.pairing.PairingSessionManager;
import com.cyteria.home.companion.session.CompanionSettings;

/**
 * Factory class for {@link CyteriaViewModel}
 */
@SuppressWarnings("unchecked")
public class CompanionViewModelFactory implements ViewModelProvider.Factory {

    private final AnalyticsTracker analytics;
    private final AuthManager authManager;
    private final AccountManager accountManager;
    private final DeviceRepository deviceRepository;
    private final UserVerification userVerification;
    private final ServerRepository serverRepository;
    private final PairingSessionManager pairingManager;
    private final DeviceStateTracker deviceStateRepository;
    private final DeviceStateManager deviceStateManager;
    private final CompanionSettings sessionState;

    /**
     * Parameter order differs from both the field order and CyteriaViewModel's argument order.
     * Callers must pass by position, so sessionState is fifth here and serverRepository is
     * last.
     */
    public CompanionViewModelFactory(@NonNull AnalyticsTracker analytics,
                                     @NonNull AuthManager authManager,
                                     @NonNull AccountManager accountManager,
                                     @NonNull DeviceRepository deviceRepository,
                                     @NonNull CompanionSettings sessionState,
                                     @NonNull UserVerification userVerification,
                                     @NonNull PairingSessionManager pairingManager,
                                     @NonNull DeviceStateTracker deviceStateRepository,
                                     @NonNull DeviceStateManager deviceStateManager,
                                     @NonNull ServerRepository serverRepository) {
        this.analytics = analytics;
        this.authManager = authManager;
        this.accountManager = accountManager;
        this.deviceRepository = deviceRepository;
        this.userVerification = userVerification;
        this.serverRepository = serverRepository;
        this.pairingManager = pairingManager;
        this.deviceStateRepository = deviceStateRepository;
        this.deviceStateManager = deviceStateManager;
        this.sessionState = sessionState;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Also matches any supertype of CyteriaViewModel, such as ViewModel itself. Such a request
        // still gets a CyteriaViewModel.
        if (modelClass.isAssignableFrom(CyteriaViewModel.class)) {
            // The unchecked cast holds because T is CyteriaViewModel or one of its supertypes.
            // Arguments are reordered to fit the CyteriaViewModel constructor.
            return (T) new CyteriaViewModel(analytics, accountManager, deviceRepository, serverRepository, authManager, userVerification, pairingManager, deviceStateRepository, deviceStateManager, sessionState);
        }

        // Any other requested class is rejected rather than given a default model.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
