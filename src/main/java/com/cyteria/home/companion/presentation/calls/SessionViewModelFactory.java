/*
 * Supplies SessionViewModel instances to ViewModelProvider with a shared device repository and
 * analytics tracker.
 */
package com.cyteria.home.companion.presentation.calls;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.data.DeviceRepository;

public class SessionViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final DeviceRepository deviceRepository;
    private final AnalyticsTracker analytics;

    public SessionViewModelFactory(DeviceRepository deviceRepository,
                                   AnalyticsTracker analytics) {
        this.deviceRepository = deviceRepository;
        this.analytics = analytics;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is ignored; each call builds a new SessionViewModel, so the cast is correct
        // only when that class is requested.
        return (T) new SessionViewModel(this.deviceRepository, this.analytics);
    }
}
