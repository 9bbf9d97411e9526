/*
 * Hands a ViewModelProvider new email-editing ViewModels built on the auth manager and account
 * manager given to this factory, so the provider decides when an instance is made and keeps it
 * across configuration changes.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.device.AccountManager;

public class EditEmailViewModelFactory implements ViewModelProvider.Factory {

    /**
     * Both references go unchanged into each ViewModel this factory creates, so every instance
     * shares the same auth manager and account manager.
     */
    private AuthManager authService;
    private AccountManager repository;

    public EditEmailViewModelFactory(AuthManager authService, AccountManager repository) {
        this.authService = authService;
        this.repository = repository;
    }

    /**
     * Never returns null; the only path that makes no instance throws.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts this ViewModel class or any supertype of it; any other class throws.
        if (modelClass.isAssignableFrom(EditEmailViewModel.class)) {
            //noinspection unchecked
            return (T) new EditEmailViewModel(authService, repository);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
