/*
 * Builds DeviceViewModel instances from the five dependencies given to the factory, so
 * ViewModelProvider can create a view model that takes constructor arguments.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.fcm.MessageHandler;
import com.cyteria.home.companion.repository.CompanionRepository;
import com.cyteria.home.companion.session.CompanionSettings;

public class DeviceViewModelFactory implements ViewModelProvider.Factory {
    private final AnalyticsTracker analytics;
    private final DeviceRepository deviceRepository;
    private final CompanionRepository companionRepository;
    private final MessageHandler notifier;
    private CompanionSettings preferences;

    public DeviceViewModelFactory(AnalyticsTracker analytics, DeviceRepository deviceRepository,
                                  CompanionRepository companionRepository, MessageHandler notifier,
                                  CompanionSettings preferences) {
        this.analytics = analytics;
        this.deviceRepository = deviceRepository;
        this.companionRepository = companionRepository;
        this.notifier = notifier;
        this.preferences = preferences;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts DeviceViewModel and any of its supertypes; any other class
        // throws IllegalArgumentException.
        if (!modelClass.isAssignableFrom(DeviceViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        // Each call returns a new view model sharing the same dependency instances; the cast holds
        // because of the check above.
        return (T) new DeviceViewModel(analytics, deviceRepository, companionRepository, notifier, preferences);
    }
}
