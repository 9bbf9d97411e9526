/*
 * Gives access to the DeviceCallbacks implementation a component should call.
 */
package com.cyteria.home.companion.presentation.device;

public interface DeviceCallbackProvider {
    DeviceCallbacks getDeviceCallbacks();
}
