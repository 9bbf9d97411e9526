/*
 * Supplies MainViewModel with a CompanionRepository when a ViewModelProvider asks for it.
 */
package com.cyteria.home.companion.presentation.main;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.repository.CompanionRepository;

public class MainViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final CompanionRepository repository;

    public MainViewModelFactory(CompanionRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The requested class is not checked: every call builds a MainViewModel and casts it to T.
        return (T) new MainViewModel(repository);
    }
}
