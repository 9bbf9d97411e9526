package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.repository.CompanionRepository;

/**
 * Factory for creating {@link DevicesViewModel} instance.
 */
public class DevicesViewModelFactory implements ViewModelProvider.Factory {

    private final CompanionRepository dataSource;
    private AccountManager repository;

    public DevicesViewModelFactory(CompanionRepository dataSource, AccountManager repository) {
        this.dataSource = dataSource;
        this.repository = repository;
    }

    /**
     * The cast below is guarded by the isAssignableFrom test.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Passes for DevicesViewModel or any supertype of it; every other class throws.
        if (modelClass.isAssignableFrom(DevicesViewModel.class)) {
            return (T) new DevicesViewModel(dataSource, repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
