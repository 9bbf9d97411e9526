/*
 * Passes the settings to EulaViewModel's constructor; it returns an EulaViewModel whatever class
 * is requested, through an unchecked cast.
 */
package com.cyteria.home.companion.presentation.legal;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.session.CompanionSettings;

public class EulaViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private CompanionSettings settings;

    public EulaViewModelFactory(CompanionSettings settings) {
        this.settings = settings;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new EulaViewModel(settings);
    }
}
