/*
 * Holds the four dependencies that HistoryListViewModel's constructor takes and passes them in
 * that order on every create call. Instances are cached by ViewModelProvider per store, so create
 * only runs when no instance exists yet.
 */
package com.cyteria.home.companion.presentation.history;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.history.HistoryRepository;

/**
 * Always builds a HistoryListViewModel whatever modelClass is asked for, so it must only be used to
 * obtain that type.
 */
public class HistoryListViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final HistoryRepository historyRepository;
    private final AnalyticsTracker analytics;
    private final AuthManager authManager;
    private final DeviceStateManager deviceStateManager;

    public HistoryListViewModelFactory(
            HistoryRepository historyRepository,
            AnalyticsTracker analytics,
            AuthManager authManager, DeviceStateManager deviceStateManager) {
        this.historyRepository = historyRepository;
        this.analytics = analytics;
        this.authManager = authManager;
        this.deviceStateManager = deviceStateManager;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Erasure makes this cast unchecked; it is never tested against modelClass.
        return (T)new HistoryListViewModel(historyRepository, analytics,
                authManager, deviceStateManager);
    }
}
