package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.net.PairedDevice;

/**
 * Implemented by a host to receive a request to connect a paired device for a user and contact
 * info, or to retry.
 */
public interface DeviceCallbacks {
    void onConnect(PairedDevice device, AuthUser user, ContactInfo contactInfo, int timeoutSeconds, boolean deviceHasInfo);
    void onRetry();
}
