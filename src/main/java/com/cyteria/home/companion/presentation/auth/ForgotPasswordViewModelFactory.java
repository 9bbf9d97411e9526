/*
 * Supplies ForgotPasswordViewModel instances built from the analytics tracker and AccountManager
 * given at construction; a request for any other class throws IllegalArgumentException.
 */
package com.cyteria.home.companion.presentation.auth;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.device.AccountManager;

public class ForgotPasswordViewModelFactory implements ViewModelProvider.Factory {
    private AccountManager repository;
    private AnalyticsTracker analytics;

    public ForgotPasswordViewModelFactory(AnalyticsTracker analytics, AccountManager repository) {
        this.analytics = analytics;
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes, so asking for ViewModel itself returns a
        // ForgotPasswordViewModel. Each call builds a new instance; reuse across configuration
        // changes is left to the ViewModelProvider.
        if (modelClass.isAssignableFrom(ForgotPasswordViewModel.class)) {
            return (T) new ForgotPasswordViewModel(analytics, repository);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
