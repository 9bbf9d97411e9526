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
    private UserProfile modelItem;
    private PairedDevice netItem;

    public ListItem(@NonNull PairedDevice netItem) {
        this.netItem = netItem;
    }

    public ListItem(@NonNull UserProfile modelItem) {
        this.modelItem = modelItem;
    }

    public UserProfile getModelItem() {
        return modelItem;
    }

    public PairedDevice getNetItem() {
        return netItem;
    }

}
