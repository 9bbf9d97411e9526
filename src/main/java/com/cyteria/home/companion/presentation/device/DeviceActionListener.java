/*
 * Callback pair through which a caller receives cancel and confirm actions.
 */
package com.cyteria.home.companion.presentation.device;

public interface DeviceActionListener {
    void onCancel();

    void onConfirm();
}
