package com.cyteria.home.companion.config;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to a configuration update: the configuration as stored.
 */
public class DeviceConfigResult {
    @SerializedName("config")
    private DeviceConfigUpdate config;

    public DeviceConfigUpdate getConfig() {
        return config;
    }
}
