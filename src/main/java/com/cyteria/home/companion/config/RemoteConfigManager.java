/*
 * Sets up the shared Firebase Remote Config instance with a two-hour minimum fetch interval and
 * bundled XML defaults. It then fetches once at once and once more using the configured interval,
 * activating values after each successful fetch. Construction alone starts this chain, so
 * getVerifyPopupNumber returns whatever config is active when it is called, which may still be the
 * defaults.
 */
package com.cyteria.home.companion.config;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cyteria.home.companion.gen2.R;

public class RemoteConfigManager {

    private FirebaseRemoteConfig remoteConfig;
    private long fetchIntervalSeconds = 60 * 2 * 60; // Default interval to 2 hours

    public RemoteConfigManager() {
        fetchConfig();
    }

    private void fetchConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // 7200 seconds, two hours, becomes the minimum interval between fetches that reach the
        // server.
        long cacheExpiration = 7200L;
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Initial fetch
        fetchIntervalSeconds = 0;
        // An interval of 0 sends this first fetch past the cache, and the 0 left in the field
        // tells the listener that this is the first completion.
        remoteConfig.fetch(fetchIntervalSeconds).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A failed fetch skips activation, so the previously active values, or the
                // defaults, stay in use.
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
                // Runs only once: the field then holds the settings interval, e.g. 7200, so the
                // repeat fetch reuses this listener but sees a nonzero value and does not chain
                // again.
                if (fetchIntervalSeconds == 0) {
                    fetchIntervalSeconds = remoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds();
                    remoteConfig.fetch(fetchIntervalSeconds).addOnCompleteListener(this);
                }
            }
        });
    }

    public long getVerifyPopupNumber() {
        return remoteConfig.getLong("remote_verify_popup_number");
    }
}
