/*
 * Builds view models for a ViewModelProvider. The constructor stores six collaborators, and create
 * chooses the view model to build from the requested class, passing in only the collaborators that
 * view model takes.
 */
package com.cyteria.home.companion.presentation;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.session.CompanionSettings;

public class AppViewModelFactory implements ViewModelProvider.Factory {

    private AnalyticsTracker analytics;
    private AuthManager authManager;
    private AccountManager accountManager;
    private DeviceRepository deviceRepository;
    private CompanionSettings sessionState;
    private UserVerification userVerification;

    public AppViewModelFactory(AnalyticsTracker analytics, AuthManager authManager, AccountManager accountManager, DeviceRepository deviceRepository, CompanionSettings sessionState, UserVerification userVerification) {
        this.analytics = analytics;
        this.authManager = authManager;
        this.accountManager = accountManager;
        this.deviceRepository = deviceRepository;
        this.sessionState = sessionState;
        this.userVerification = userVerification;
    }

    /**
     * isAssignableFrom also matches supertypes, so asking for AnalyticsSessionViewModel or for
     * ViewModel itself yields a new AnalyticsSessionViewModel. Any other class throws
     * IllegalArgumentException. Each call builds a fresh instance, because the provider keeps the
     * one it receives.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(AnalyticsSessionViewModel.class)) {
            // Only the tracker and the settings are handed on. The unchecked cast holds because
            // the class test above passed.
            return (T) new AnalyticsSessionViewModel(analytics, sessionState);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
