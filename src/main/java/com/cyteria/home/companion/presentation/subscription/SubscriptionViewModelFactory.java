/*
 * Builds SubscriptionViewModel with the DeviceStateManager passed in, so a ViewModelProvider can
 * create it despite its constructor argument. A requested class fails the isAssignableFrom check
 * unless a SubscriptionViewModel can be assigned to it, and such requests end in
 * IllegalArgumentException.
 */
package com.cyteria.home.companion.presentation.subscription;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.data.DeviceStateManager;

public class SubscriptionViewModelFactory implements ViewModelProvider.Factory {

    private final DeviceStateManager repository;

    public SubscriptionViewModelFactory(DeviceStateManager repo) {
        this.repository = repo;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(SubscriptionViewModel.class)) {
            //noinspection unchecked
            return (T) new SubscriptionViewModel(repository);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
