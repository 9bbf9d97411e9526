/*
 * A ViewModelProvider factory that builds each PairingViewModel around the one PairingController
 * given at construction.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.pairing.PairingController;

public class PairingViewModelFactory implements ViewModelProvider.Factory {
    private final PairingController pairingController;

    public PairingViewModelFactory(PairingController pairingController) {
        this.pairingController = pairingController;
    }

    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The check passes for PairingViewModel or any of its supertypes; any other class throws.
        if (modelClass.isAssignableFrom(PairingViewModel.class)) {
            return (T) new PairingViewModel(pairingController);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
