/*
 * Supplies IntroViewModel instances built around one CompanionSettings object.
 */
package com.cyteria.home.companion.presentation.welcome;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.session.CompanionSettings;

public class IntroViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private CompanionSettings state;

    public IntroViewModelFactory(CompanionSettings appState) {
        state = appState;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is ignored and the cast is unchecked, so only IntroViewModel may be
        // requested; every instance shares the same settings.
        return (T) new IntroViewModel(state);
    }
}
