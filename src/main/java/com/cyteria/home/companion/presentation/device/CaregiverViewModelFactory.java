/*
 * Builds CaregiversViewModel for a ViewModelProvider and rejects any other request with an
 * exception, so the provider gets either a usable instance or a clear failure.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.repository.CompanionRepository;

/**
 * Builds CaregiversViewModel on the application's tracker and repository.
 */
public class CaregiverViewModelFactory implements ViewModelProvider.Factory {
    private final AnalyticsTracker analytics;
    private final CompanionRepository repository;

    public CaregiverViewModelFactory(AnalyticsTracker analytics, CompanionRepository repository) {
        this.analytics = analytics;
        this.repository = repository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Passes for CaregiversViewModel or any supertype, such as ViewModel, so the cast below
        // always yields the type the caller asked for.
        if (modelClass.isAssignableFrom(CaregiversViewModel.class)) {
            return (T) new CaregiversViewModel(analytics, repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
