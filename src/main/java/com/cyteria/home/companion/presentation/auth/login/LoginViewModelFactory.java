/*
 * Builds LoginViewModel instances for ViewModelProvider, handing each one the five collaborators
 * captured when the factory was constructed. The provider calls create with the requested class,
 * and every request that passes the type check gets a new view model sharing those same
 * collaborator objects.
 */
package com.cyteria.home.companion.presentation.auth.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.session.CompanionSettings;

public class LoginViewModelFactory implements ViewModelProvider.Factory {

    private final AuthManager authRepository;
    private final UserVerification userVerification;
    private final AnalyticsTracker analytics;
    private final CompanionSettings settings;
    private final AccountManager accountManager;

    /**
     * The parameters come in a different order from the fields: analytics is second and
     * userVerification third, which is also the order create passes them to LoginViewModel.
     */
    public LoginViewModelFactory(AuthManager authRepository,
                                 AnalyticsTracker analytics,
                                 UserVerification userVerification,
                                 CompanionSettings settings,
                                 AccountManager accountManager) {
        this.authRepository = authRepository;
        this.userVerification = userVerification;
        this.analytics = analytics;
        this.settings = settings;
        this.accountManager = accountManager;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // True when modelClass is LoginViewModel or one of its supertypes, so a request for
        // ViewModel.class also yields a LoginViewModel; any other class ends in
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(authRepository,
                    analytics, userVerification, settings, accountManager);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
