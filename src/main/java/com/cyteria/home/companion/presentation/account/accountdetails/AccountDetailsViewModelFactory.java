/*
 * Builds AccountDetailsViewModel instances for ViewModelProviders, passing each one the four
 * dependencies given to this factory's constructor.
 */
package com.cyteria.home.companion.presentation.account.accountdetails;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.device.AccountManager;

public class AccountDetailsViewModelFactory implements ViewModelProvider.Factory {
    private AnalyticsTracker analytics;
    private AuthManager authRepository;
    private AccountManager userDetailsRepository;
    private UserVerification userVerification;

    public AccountDetailsViewModelFactory(AnalyticsTracker analytics, AuthManager authRepository,
                                          AccountManager userDetailsRepository, UserVerification userVerification) {
        this.analytics = analytics;
        this.authRepository = authRepository;
        this.userDetailsRepository = userDetailsRepository;
        this.userVerification = userVerification;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts the view model's class and any of its supertypes, so a request
        // for ViewModel.class also receives an AccountDetailsViewModel; an unrelated class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(AccountDetailsViewModel.class)) {
            // The cast is unchecked, but it holds because modelClass is the built instance's class
            // or one of its supertypes.
            return (T) new AccountDetailsViewModel(analytics, authRepository, userDetailsRepository, userVerification);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
