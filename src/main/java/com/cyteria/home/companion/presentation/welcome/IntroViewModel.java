/*
 * Wraps the app's CompanionSettings so intro fragments can reach it through a ViewModel.
 */
package com.cyteria.home.companion.presentation.welcome;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.session.CompanionSettings;

public class IntroViewModel extends ViewModel {

    private final CompanionSettings state;

    public IntroViewModel(CompanionSettings appState) {

        state = appState;
    }

    public CompanionSettings getState() {
        return state;
    }
}
