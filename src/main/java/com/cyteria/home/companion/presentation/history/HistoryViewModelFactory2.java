package com.cyteria.home.companion.presentation.history;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.history.HistoryRepository;

/**
 * Always builds a HistoryViewModel2 whatever modelClass is asked for, so it must only be used to
 * obtain that type.
 */
public class HistoryViewModelFactory2 extends ViewModelProvider.NewInstanceFactory {

    private final HistoryRepository historyRepository;
    private final AnalyticsTracker analytics;
    private final AuthManager authManager;
    private final DeviceStateManager deviceStateManager;

    public HistoryViewModelFactory2(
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
        // The view model stores the HistoryRepository in a field named deviceRepository and the
        // DeviceStateManager in one named historyRepository; the argument order here matches its
        // constructor.
        return (T)new HistoryViewModel2(historyRepository, analytics,
                authManager, deviceStateManager);
    }
}
