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

import java.util.UUID;

/**
 * The BLE link to one device: a GATT connection with a timeout, requests written to the device's
 * request characteristic, and the device's answers notified on its response characteristic.
 * Connecting reads the signal strength, discovers the services and turns the response
 * notifications on; then the link is connected.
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
    private BleConnectionListener connectionListener;
    private BleDataListener dataListener;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionListener.onDeviceFound(gatt.getDevice());
                gatt.readRemoteRssi();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacks(timeout);
                connected = false;
                gatt.close();
                connectionListener.onDeviceDisconnected(gatt.getDevice());
                connectionListener.onDisconnected(userDisconnect);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            connectionListener.onDeviceFound(gatt.getDevice(), rssi);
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
                connectionListener.onConnected(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataListener.onDataSent(characteristic.getValue());
            } else {
                dataListener.onDataWriteFailed(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataListener.onDataReceived(characteristic.getValue());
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
        this.device = device;
        this.connectionListener = connectionListener;
        this.dataListener = dataListener;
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
        connectionListener.onTimeout();
        connectionListener.onDisconnected(false);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service != null ? service.getCharacteristic(uuid) : null;
    }
}
