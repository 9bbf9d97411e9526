/*
 * Builds WifiRequiredViewModel instances for a ViewModelProvider, passing in the Wi-Fi monitor and
 * checker given at construction.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.validwifirequired;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.pairing.esp.WifiStateMonitor;
import com.cyteria.home.companion.pairing.WifiStateChecker;

public class WifiRequiredViewModelFactory implements ViewModelProvider.Factory {

    private final WifiStateMonitor wifiInfoSource;
    private final WifiStateChecker wifiValidator;

    public WifiRequiredViewModelFactory(WifiStateMonitor wifiInfoSource, WifiStateChecker wifiValidator) {
        this.wifiInfoSource = wifiInfoSource;
        this.wifiValidator = wifiValidator;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

        // isAssignableFrom accepts WifiRequiredViewModel itself or any of its supertypes, such as
        // ViewModel. Any other class reaches the exception below.
        if (modelClass.isAssignableFrom(WifiRequiredViewModel.class)) {
            return (T) new WifiRequiredViewModel(wifiInfoSource, wifiValidator);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
