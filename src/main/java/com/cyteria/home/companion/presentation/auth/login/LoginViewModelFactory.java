package com.cyteria.home.companion.presentation.auth.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.session.CompanionSettings;

/**
 * Builds LoginViewModel for ViewModelProviders, passing along the five dependencies given to the
 * constructor.
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    private final AuthManager authRepository;
    private final UserVerification userVerification;
    private final AnalyticsTracker preferences;
    private final CompanionSettings sessionStore;
    private final AccountManager eventLogger;

    /**
     * Arguments are forwarded to LoginViewModel in this parameter order, not field order, so both
     * signatures must change together.
     */
    public LoginViewModelFactory(AuthManager authRepository,
                                 AnalyticsTracker preferences,
                                 UserVerification userVerification,
                                 CompanionSettings sessionStore,
                                 AccountManager eventLogger) {
        this.authRepository = authRepository;
        this.userVerification = userVerification;
        this.preferences = preferences;
        this.sessionStore = sessionStore;
        this.eventLogger = eventLogger;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom is also true for supertypes, so asking for ViewModel.class returns a
        // LoginViewModel too; any unrelated class throws.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(authRepository,
                    preferences, userVerification, sessionStore, eventLogger);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
