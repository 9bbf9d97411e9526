package com.cyteria.home.companion.config;

import com.google.gson.annotations.SerializedName;

/**
 * One configuration of a device: the arena it watches and its settings.
 */
public class DeviceConfigUpdate {
    @SerializedName("arena")
    private ArenaConfig arena;
    @SerializedName("settings")
    private DeviceSettings settings;

    /**
     * The copy shares the arena and settings objects; callers replace them rather than edit them.
     */
    public static DeviceConfigUpdate copyOf(DeviceConfigUpdate other) {
        DeviceConfigUpdate copy = new DeviceConfigUpdate();
        copy.arena = other.arena;
        copy.settings = other.settings;
        return copy;
    }

    public ArenaConfig getArena() {
        return arena;
    }

    public ArenaConfig getArenaConfig() {
        return arena;
    }

    public void setArena(ArenaConfig arena) {
        this.arena = arena;
    }

    public DeviceSettings getSettings() {
        return settings;
    }

    public void setSettings(DeviceSettings settings) {
        this.settings = settings;
    }
}
