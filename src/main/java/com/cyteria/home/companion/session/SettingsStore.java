/*
 * Opens a private SharedPreferences file once at construction, named by the subclass through
 * getPreferencesName, and hands it to subclasses through getPreferences.
 */
package com.cyteria.home.companion.session;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SettingsStore {

    private final SharedPreferences preferences;

    public SettingsStore(Context applicationContext) {
        preferences = applicationContext.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    public abstract String getPreferencesName();
}
