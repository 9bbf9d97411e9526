/*
 * Runs one LE scan at a time: startScan replaces any running scan, collects each reported device
 * by address, and hands every result with the devices so far to the listener until the timer, a
 * failure or stopScan ends it. A non-null listener marks a scan as running.
 */
package com.cyteria.home.companion.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One LE scan at a time, for a given time, reporting each device found to its listener.
 */
public class BleScanner {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by address, so a device reported again replaces its entry but keeps its first-seen
     * position.
     */
    private final Map<String, BleDevice> devices = new LinkedHashMap<>();
    private final Runnable timeout = this::stopScan;
    private BluetoothLeScanner scanner;
    private BleScanListener listener;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result.getDevice());
            devices.put(device.getAddress(), device);
            if (listener != null) {
                listener.onScanResult(device, devices.values());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Captured first because stopScan clears the listener before this call is made.
            BleScanListener failed = listener;
            stopScan();
            if (failed != null) {
                failed.onScanFailed(errorCode);
            }
        }
    };

    /**
     * False when there is no Bluetooth adapter or it is off.
     */
    public boolean startScan(long timeoutMillis, BleScanListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        // Ends any previous scan first, which tells its listener the scan finished, before the new
        // listener is set.
        stopScan();
        devices.clear();
        this.listener = listener;
        handler.postDelayed(timeout, timeoutMillis);
        scanner.startScan(callback);
        return true;
    }

    /**
     * Ends a running scan and tells its listener; does nothing when none runs.
     */
    public void stopScan() {
        BleScanListener stopped = listener;
        if (stopped == null) {
            return;
        }
        // Cleared before the callback, so a stopScan made from within onScanFinished returns at
        // once.
        listener = null;
        handler.removeCallbacks(timeout);
        scanner.stopScan(callback);
        stopped.onScanFinished();
    }
}
