package com.cyteria.home.companion.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The BLE link to one device: a GATT connection with a timeout, requests written to the device's
 * request characteristic, and the device's answers notified on its response characteristic.
 * Connecting reads the signal strength, discovers the services and turns the response
 * notifications on; then the link is connected. A connect to the device of a link that is up joins
 * it: its listeners hear the link beside those already there (the device console and its pairing
 * client share one link).
 */
public class BleConnection {
    public static final UUID SERVICE_UUID = UUID.fromString("6e7f0001-4c2a-4b1e-9a57-3f1d2c0b9a10");
    public static final UUID REQUEST_UUID = UUID.fromString("6e7f0002-4c2a-4b1e-9a57-3f1d2c0b9a10");
    public static final UUID RESPONSE_UUID = UUID.fromString("6e7f0003-4c2a-4b1e-9a57-3f1d2c0b9a10");
    /** The standard Client Characteristic Configuration descriptor that turns notifications on. */
    public static final UUID NOTIFY_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BleScanner bleScanner = new BleScanner();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onConnectTimeout;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private boolean connected;
    private boolean userDisconnect;
    private final Set<BleConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private final Set<BleDataListener> dataListeners = new CopyOnWriteArraySet<>();

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionListeners.forEach(listener -> listener.onDeviceFound(gatt.getDevice()));
                gatt.readRemoteRssi();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacks(timeout);
                connected = false;
                gatt.close();
                connectionListeners.forEach(listener -> listener.onDeviceDisconnected(gatt.getDevice()));
                connectionListeners.forEach(listener -> listener.onDisconnected(userDisconnect));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            connectionListeners.forEach(listener -> listener.onDeviceFound(gatt.getDevice(), rssi));
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic response = characteristic(gatt, RESPONSE_UUID);
            if (response != null) {
                gatt.setCharacteristicNotification(response, true);
                BluetoothGattDescriptor config = response.getDescriptor(NOTIFY_CONFIG_UUID);
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeCallbacks(timeout);
                connected = true;
                connectionListeners.forEach(listener -> listener.onConnected(gatt.getDevice()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataListeners.forEach(listener -> listener.onDataSent(characteristic.getValue()));
            } else {
                dataListeners.forEach(listener -> listener.onDataWriteFailed(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataListeners.forEach(listener -> listener.onDataReceived(characteristic.getValue()));
        }
    };

    public BleConnection(Context context) {
        this.context = context;
    }

    public BleScanner getBleScanner() {
        return bleScanner;
    }

    /**
     * The device of the last connect, connected or not.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * A connect not done within timeoutMillis is closed and reported as a timeout and a disconnect.
     */
    public void connect(BluetoothDevice device, BleConnectionListener connectionListener, BleDataListener dataListener, long timeoutMillis) {
        if (connected && device.equals(this.device)) {
            connectionListeners.add(connectionListener);
            dataListeners.add(dataListener);
            connectionListener.onConnected(device);
            return;
        }
        this.device = device;
        connectionListeners.clear();
        connectionListeners.add(connectionListener);
        dataListeners.clear();
        dataListeners.add(dataListener);
        connected = false;
        userDisconnect = false;
        handler.postDelayed(timeout, timeoutMillis);
        gatt = device.connectGatt(context, false, callback);
    }

    /**
     * False when not connected or the write can't start; otherwise the data listener hears the
     * outcome.
     */
    public boolean write(byte[] data) {
        BluetoothGattCharacteristic request = connected ? characteristic(gatt, REQUEST_UUID) : null;
        if (request == null) {
            return false;
        }
        request.setValue(data);
        return gatt.writeCharacteristic(request);
    }

    public void disconnect(BluetoothDevice device, boolean isUserInitiate) {
        if (gatt != null && device.equals(gatt.getDevice())) {
            userDisconnect = isUserInitiate;
            handler.removeCallbacks(timeout);
            gatt.disconnect();
        }
    }

    private void onConnectTimeout() {
        gatt.close();
        connectionListeners.forEach(listener -> listener.onTimeout());
        connectionListeners.forEach(listener -> listener.onDisconnected(false));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service != null ? service.getCharacteristic(uuid) : null;
    }
}
