package com.cyteria.home.companion.presentation;

import androidx.annotation.NonNull;

import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * Single item of an {@link ItemList}, holding either a user profile or a paired device
 */
public class ListItem {

    /**
     * Exactly one of the two fields is set, chosen by the constructor. The getter for the other
     * returns null.
     */
    private UserProfile profile;
    private PairedDevice device;

    public ListItem(@NonNull PairedDevice device) {
        this.device = device;
    }

    public ListItem(@NonNull UserProfile profile) {
        this.profile = profile;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public PairedDevice getDevice() {
        return device;
    }

}
