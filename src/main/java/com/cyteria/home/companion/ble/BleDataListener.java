package com.cyteria.home.companion.ble;

/**
 * Hears the data on a BleConnection: what the device notifies, and each write's outcome.
 */
public interface BleDataListener {
    void onDataReceived(byte[] data);

    void onDataSent(byte[] data);

    void onDataWriteFailed(byte[] data);
}
