/*
 * Builds SignUpViewModel instances for ViewModelProvider from the five collaborators given to its
 * constructor. The provider calls create with the requested class; a class that SignUpViewModel
 * can be assigned to gets a new view model sharing those collaborators, and any other class throws
 * IllegalArgumentException.
 */
package com.cyteria.home.companion.presentation.auth.signup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.session.CompanionSettings;

public class SignUpViewModelFactory implements ViewModelProvider.Factory {

    private final AuthManager authRepository;
    private final AnalyticsTracker analytics;
    private final UserVerification userVerification;
    private final CompanionSettings settings;
    private final AccountManager accountManager;

    /**
     * The parameters come in the same order as SignUpViewModel's constructor; the verification
     * argument is stored as userVerification.
     */
    public SignUpViewModelFactory(AuthManager authRepository,
                                  AnalyticsTracker analytics,
                                  UserVerification verification,
                                  CompanionSettings settings,
                                  AccountManager accountManager) {
        this.authRepository = authRepository;
        this.analytics = analytics;
        this.userVerification = verification;
        this.settings = settings;
        this.accountManager = accountManager;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This also matches supertypes, so asking for ViewModel.class returns a SignUpViewModel.
        if (modelClass.isAssignableFrom(SignUpViewModel.class)) {
            return (T) new SignUpViewModel(authRepository,
                    analytics, userVerification, settings, accountManager);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
