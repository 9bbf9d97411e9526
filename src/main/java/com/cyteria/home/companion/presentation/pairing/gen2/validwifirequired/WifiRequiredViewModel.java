/*
 * Turns the Wi-Fi info reported by the monitor into a yes/no "usable" stream for the
 * Wi-Fi-required screen, using the checker to judge each value.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.validwifirequired;

import android.net.wifi.WifiInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.pairing.esp.WifiStateMonitor;
import com.cyteria.home.companion.pairing.WifiStateChecker;

public class WifiRequiredViewModel extends ViewModel {

    private final WifiStateMonitor wifiInfoSource;
    private final WifiStateChecker wifiValidator;

    public WifiRequiredViewModel(WifiStateMonitor wifiInfoSource, WifiStateChecker wifiValidator) {
        this.wifiInfoSource = wifiInfoSource;
        this.wifiValidator = wifiValidator;
    }

    private Boolean isWifiUsable(WifiInfo wifiInfo) {
        return !wifiValidator.isNotUsable(wifiInfo);
    }

    /**
     * Each call builds a new mapped LiveData over the monitor's source, so callers should observe
     * a single instance rather than calling this again.
     */
    public LiveData<Boolean> getWifiUsable() {
        return Transformations.map(wifiInfoSource.getWifiInfo(),this::isWifiUsable);
    }
}
