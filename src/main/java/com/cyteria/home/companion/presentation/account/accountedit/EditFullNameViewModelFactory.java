/*
 * Gives a ViewModelProvider new name-editing ViewModels built on the account manager and auth
 * manager held here, so the provider, not the screen, controls when one is created.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.device.AccountManager;

public class EditFullNameViewModelFactory implements ViewModelProvider.Factory {

    private AccountManager repository;
    private AuthManager authService;

    /**
     * Takes the repository before the auth manager, the same order the ViewModel constructor uses;
     * the two types differ, so swapping them would not compile.
     */
    public EditFullNameViewModelFactory(AccountManager repository, AuthManager authService) {
        this.repository = repository;
        this.authService = authService;
    }

    /**
     * Never returns null: any class it cannot supply ends in the exception below.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts this ViewModel class or any supertype of it; any other class throws.
        if (modelClass.isAssignableFrom(EditFullNameViewModel.class)) {
            //noinspection unchecked
            return (T) new EditFullNameViewModel(repository, authService);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
