/*
 * Builds the history details view model from the repository, analytics tracker and auth manager
 * given at construction. create ignores the requested class and returns a new HistoryViewModel
 * each time, so the factory serves only that type.
 */
package com.cyteria.home.companion.presentation.history;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.history.HistoryRepository;

public class HistoryViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private AnalyticsTracker analyticsTracker;
    private final AuthManager authManager;
    private HistoryRepository repository;

    public HistoryViewModelFactory(HistoryRepository repository, AnalyticsTracker analyticsTracker, AuthManager authManager) {
        this.repository = repository;
        this.analyticsTracker = analyticsTracker;
        this.authManager = authManager;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new HistoryViewModel(repository, analyticsTracker, authManager);
    }
}
