/*
 * Gives access to the DeviceActions implementation a component should call.
 */
package com.cyteria.home.companion.presentation.device;

public interface DeviceActionsProvider {
    DeviceActions getActions();
}
