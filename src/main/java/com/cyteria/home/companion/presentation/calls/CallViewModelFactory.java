/*
 * Builds CallViewModel instances for ViewModelProvider, passing along the repository, analytics
 * tracker and auth manager it was constructed with.
 */
package com.cyteria.home.companion.presentation.calls;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.history.HistoryRepository;

public class CallViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final AuthManager authProvider;
    private HistoryRepository historyRepository;
    private final AnalyticsTracker analytics;

    public CallViewModelFactory(HistoryRepository historyRepository,
                                AnalyticsTracker analytics,
                                AuthManager authProvider) {
        this.historyRepository = historyRepository;
        this.analytics = analytics;
        this.authProvider = authProvider;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is never consulted: every call returns a new CallViewModel sharing the same
        // three collaborators, so callers must request CallViewModel itself for the unchecked cast
        // to hold.
        return (T)new CallViewModel(this.historyRepository, this.analytics, this.authProvider);
    }
}
