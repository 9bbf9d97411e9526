/*
 * Declares what a host does for devices: connect one, start adding one, or cancel.
 */
package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.PairedDevice;

public interface DeviceActions {
    void connectDevice(AuthUser authUser, PairedDevice device, boolean deviceHasInfo);
    void onAddRequested();
    void onCancel();
}
