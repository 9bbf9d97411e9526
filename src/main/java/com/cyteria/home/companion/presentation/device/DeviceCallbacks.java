package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * Implemented by a host to open the caregiver screen for a user, with a caregiver to edit or
 * none to add, or to retry.
 */
public interface DeviceCallbacks {
    void openCaregiver(PairedDevice device, AuthUser user, ContactInfo caregiver, int priority, boolean firstCaregiver);
    void onRetry();
}
