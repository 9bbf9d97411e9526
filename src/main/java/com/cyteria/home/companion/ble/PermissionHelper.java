package com.cyteria.home.companion.ble;

import android.content.Context;

/**
 * The BLE scan screen's permission helper; the screen checks and requests its permissions itself.
 */
public class PermissionHelper {
    public PermissionHelper(Context context) {
    }
}
