/*
 * Keeps the missed-call counts per device name as one Gson JSON string in its own preferences
 * file.
 */
package com.cyteria.home.companion.invite;

import android.content.Context;

import com.google.gson.Gson;
import com.cyteria.home.companion.session.SettingsStore;

import java.util.Map;

public class MissedCallStore extends SettingsStore {

    public MissedCallStore(Context context) {
        super(context);
    }

    @Override
    public String getPreferencesName() {
        return "MISSED_CALLS_PREFS";
    }

    public void saveMissedCalls(Map<String, Double> missedCalls) {
        // apply writes in the background; a null map is stored as Gson's null text.
        getPreferences().edit().putString("MISSED_CALLS", new Gson().toJson(missedCalls)).apply();
    }

    public Map<String, Double> loadMissedCalls() {
        String json = getPreferences().getString("MISSED_CALLS", null);
        Map<String, Double> missedCalls = null;
        if (json != null) {
            // An absent key gives null. Unreadable JSON clears the key and also returns null, so
            // callers start a new map.
            try {
                missedCalls = new Gson().fromJson(json, Map.class);
            } catch (Exception e) {
                getPreferences().edit().putString("MISSED_CALLS", null).apply();
                e.printStackTrace();
            }
        }
        return missedCalls;
    }
}
