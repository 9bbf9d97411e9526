/*
 * Reads and writes single flags and counters in the SharedPreferences file named by
 * getPreferencesName; setters use apply, so later reads see the new value at once while disk
 * writes happen in the background. Device and EULA flags default to false, while first-setup and
 * first-pairing flags default to true until their done methods store false.
 */
package com.cyteria.home.companion.session;

import android.content.Context;

/**
 * This class persists application settings across app lifecycle.
 */
public class CompanionSettings extends SettingsStore {

    public CompanionSettings(Context applicationContext) {
        super(applicationContext);
    }

    public void setUserHasDevice() {
        getPreferences().edit().putBoolean("user_has_a_device", true).apply();
    }

    public boolean hasDevice() {
        return getPreferences().getBoolean("user_has_a_device", false);
    }

    /**
     * The session is connected while the user has a device.
     */
    public boolean isConnected() {
        return hasDevice();
    }

    /**
     * Clears only the device flag, so hasDevice and isConnected both turn false; EULA, setup and
     * pairing flags are kept.
     */
    public void disconnect() {
        getPreferences().edit().putBoolean("user_has_a_device", false).apply();
    }

    public void setEulaAccepted() {
        getPreferences().edit().putBoolean("accepted_eula", true).apply();
    }

    public boolean isEulaAccepted() {
        return getPreferences().getBoolean("accepted_eula", false);
    }

    public boolean isFirstSetup() {
        return getPreferences().getBoolean("first_setup", true);
    }

    public void setFirstSetupDone() {
        getPreferences().edit().putBoolean("first_setup", false).apply();
    }

    /**
     * Plain stored counter with default 0; no method here increments it, so callers read, change
     * and write it back.
     */
    public int getAppStartWithoutVerifyPopup() {
        return getPreferences().getInt("app_start_without_verify_popup", 0);
    }

    public void setAppStartWithoutVerifyPopup(int appStartWithoutVerifyPopup) {
        getPreferences().edit().putInt("app_start_without_verify_popup", appStartWithoutVerifyPopup).apply();
    }

    /**
     * Raw int with default 0; what each value means is decided by callers.
     */
    public int getUnitOfMeasurement() {
        return getPreferences().getInt("unit_of_measurement", 0);
    }

    public void setUnitOfMeasurement(int unitOfMeasurement) {
        getPreferences().edit().putInt("unit_of_measurement", unitOfMeasurement).apply();
    }

    public boolean isFirstGen2Pairing() {
        return getPreferences().getBoolean("first_gen2_pairing", true);
    }

    public void markFirstGen2PairingDone() {
        getPreferences().edit().putBoolean("first_gen2_pairing", false).apply();
    }


    /**
     * Called from the SettingsStore constructor before this class's constructor body runs, so it
     * must return a constant and not rely on instance fields.
     */
    @Override
    public String getPreferencesName() {
        return "COMPANION_SETTINGS";
    }
}
