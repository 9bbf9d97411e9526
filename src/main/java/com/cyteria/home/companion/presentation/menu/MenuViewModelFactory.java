/*
 * Builds MenuViewModel with an analytics tracker for a ViewModelProvider; it handles only that
 * class.
 */
package com.cyteria.home.companion.presentation.menu;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;

public class MenuViewModelFactory implements ViewModelProvider.Factory {

    private AnalyticsTracker analytics;

    public MenuViewModelFactory(AnalyticsTracker analytics) {
        this.analytics = analytics;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts MenuViewModel or any supertype of it, so asking for ViewModel itself also yields
        // a MenuViewModel.
        if (modelClass.isAssignableFrom(MenuViewModel.class)) {
            //noinspection unchecked
            return (T) new MenuViewModel(analytics);
        }
        // Any other class is rejected rather than built.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
