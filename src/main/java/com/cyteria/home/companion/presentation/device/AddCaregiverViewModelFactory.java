/*
 * Builds AddCaregiverViewModel instances for a ViewModelProvider, handing each one the repository
 * and account manager given to this factory's constructor, so every view model it creates shares
 * those two objects.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.repository.CompanionRepository;

/**
 * Factory for creating {@link AddCaregiverViewModel} instance.
 */
public class AddCaregiverViewModelFactory implements ViewModelProvider.Factory {

    private final CompanionRepository dataSource;
    private AccountManager accountManager;

    public AddCaregiverViewModelFactory(CompanionRepository dataSource, AccountManager accountManager) {
        this.dataSource = dataSource;
        this.accountManager = accountManager;
    }

    /**
     * The cast is unchecked but holds, because the check below only lets through a class to which
     * the new view model can be assigned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Passes for AddCaregiverViewModel or any supertype of it; every other class throws.
        if (modelClass.isAssignableFrom(AddCaregiverViewModel.class)) {
            return (T) new AddCaregiverViewModel(dataSource, accountManager);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
