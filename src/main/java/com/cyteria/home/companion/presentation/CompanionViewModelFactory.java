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

    private final AnalyticsTracker repository;
    private final AuthManager authRepository;
    private final AccountManager deviceManager;
    private final DeviceRepository sensorRepository;
    private final UserVerification userVerification;
    private final ServerRepository roomRepository;
    private final PairingSessionManager pairingManager;
    private final DeviceStateTracker settingsRepository;
    private final DeviceStateManager alarmRepository;
    private final CompanionSettings profileRepository;

    /**
     * Parameter order differs from both the field order and CyteriaViewModel's argument order.
     * Callers must pass by position, so profileRepository is fifth here and roomRepository is
     * last.
     */
    public CompanionViewModelFactory(@NonNull AnalyticsTracker repository,
                                     @NonNull AuthManager authRepository,
                                     @NonNull AccountManager deviceManager,
                                     @NonNull DeviceRepository sensorRepository,
                                     @NonNull CompanionSettings profileRepository,
                                     @NonNull UserVerification userVerification,
                                     @NonNull PairingSessionManager pairingManager,
                                     @NonNull DeviceStateTracker settingsRepository,
                                     @NonNull DeviceStateManager alarmRepository,
                                     @NonNull ServerRepository roomRepository) {
        this.repository = repository;
        this.authRepository = authRepository;
        this.deviceManager = deviceManager;
        this.sensorRepository = sensorRepository;
        this.userVerification = userVerification;
        this.roomRepository = roomRepository;
        this.pairingManager = pairingManager;
        this.settingsRepository = settingsRepository;
        this.alarmRepository = alarmRepository;
        this.profileRepository = profileRepository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Also matches any supertype of CyteriaViewModel, such as ViewModel itself. Such a request
        // still gets a CyteriaViewModel.
        if (modelClass.isAssignableFrom(CyteriaViewModel.class)) {
            // The unchecked cast holds because T is CyteriaViewModel or one of its supertypes.
            // Arguments are reordered to fit the CyteriaViewModel constructor.
            return (T) new CyteriaViewModel(repository, deviceManager, sensorRepository, roomRepository, authRepository, userVerification, pairingManager, settingsRepository, alarmRepository, profileRepository);
        }

        // Any other requested class is rejected rather than given a default model.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
