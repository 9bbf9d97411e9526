package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.device.AccountManager;

public class PasswordResetViewModelFactory implements ViewModelProvider.Factory {

    private AccountManager repository;
    private AuthManager authService;

    public PasswordResetViewModelFactory(AccountManager repository, AuthManager authService) {
        this.repository = repository;
        this.authService = authService;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts this ViewModel class or any supertype of it; any other class throws.
        if (modelClass.isAssignableFrom(PasswordResetViewModel.class)) {
            //noinspection unchecked
            return (T) new PasswordResetViewModel(repository, authService);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
