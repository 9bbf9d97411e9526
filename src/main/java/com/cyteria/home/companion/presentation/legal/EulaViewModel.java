/*
 * Holds the CompanionSettings for EulaFragment so they survive configuration changes with the
 * fragment.
 */
package com.cyteria.home.companion.presentation.legal;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.session.CompanionSettings;

public class EulaViewModel extends ViewModel {

    private final CompanionSettings settings;

    public EulaViewModel(CompanionSettings settings) {
        this.settings = settings;
    }

    public CompanionSettings getSettings() {
        return settings;
    }
}
