/*
 * Wraps a scanned BluetoothDevice so it can travel in a Parcel: writeToParcel stores only that
 * device, and CREATOR rebuilds a BleDevice around it.
 */
package com.cyteria.home.companion.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by a scan, handed to the screens in a Bundle.
 */
public class BleDevice implements Parcelable {
    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            // Reads back the single Parcelable written by writeToParcel, using the BluetoothDevice
            // class loader.
            return new BleDevice(in.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * Passes through to the platform device, whose name can be null when it is not known.
     */
    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
    }
}
