package com.cyteria.home.companion.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Hears a BleConnection's link: the device reached, with its signal strength, connected once
 * notifications from the device are on, the device gone, the link closed (by the app's own
 * disconnect or not), and a connect that timed out.
 */
public interface BleConnectionListener {
    void onDeviceFound(BluetoothDevice device);

    void onDeviceFound(BluetoothDevice device, int rssi);

    void onConnected(BluetoothDevice device);

    void onDisconnected(boolean isUserInitiate);

    void onDeviceDisconnected(BluetoothDevice device);

    void onTimeout();
}
