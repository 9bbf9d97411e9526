package com.cyteria.home.companion.ble;

import java.util.Collection;

/**
 * Hears a BleScanner's scan: each result with all devices found so far, its end, and its failure.
 */
public interface BleScanListener {
    void onScanResult(BleDevice device, Collection<BleDevice> devices);

    void onScanFinished();

    void onScanFailed(int errorCode);
}
