/*
 * Builds EditPasswordViewModel from the analytics tracker, account repository and auth service
 * that it holds, for use by ViewModelProvider. Any class not matched by the check in create is
 * rejected with IllegalArgumentException.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.device.AccountManager;

public class EditPasswordViewModelFactory implements ViewModelProvider.Factory {

    private AnalyticsTracker analytics;
    private AccountManager repository;
    private AuthManager authService;

    public EditPasswordViewModelFactory(AnalyticsTracker analytics, AccountManager repository, AuthManager authService) {
        this.analytics = analytics;
        this.repository = repository;
        this.authService = authService;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This passes when modelClass is EditPasswordViewModel or one of its supertypes, such as
        // ViewModel itself, so the unchecked cast holds in every accepted case.
        if (modelClass.isAssignableFrom(EditPasswordViewModel.class)) {
            //noinspection unchecked
            return (T) new EditPasswordViewModel(analytics, repository, authService);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
