/*
 * Builds HomeViewModel with the shared Application and ServerRepository, which the default
 * ViewModel provider cannot pass to a constructor.
 */
package com.cyteria.home.companion.presentation.house;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.cache.ServerRepository;

public class HomeViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;
    private final ServerRepository repository;

    public HomeViewModelFactory(Application application, ServerRepository repository) {
        this.application = application;
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // A request for HomeViewModel or one of its supertypes passes; any other class throws.
        if (!modelClass.isAssignableFrom(HomeViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        return (T) new HomeViewModel(application, repository);
    }
}
