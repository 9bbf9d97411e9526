/*
 * Flattens a device, an optional selection, its arena configuration and its status into the fixed
 * values a list row shows. Everything is read once in the constructor, so later changes to those
 * sources do not reach an item that already exists.
 */
package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.config.DeviceStatus;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.presentation.roommeasuring.MeasurementUnit;
import com.cyteria.home.companion.presentation.roommeasuring.RoomMeasurement;

public class DeviceItem {
    private String deviceName;
    private int roomType;
    private RoomMeasurement roomMeasurement;

    /**
     * Boxed, so each can hold null when the status gives no value, and unboxing such a value
     * throws NullPointerException.
     */
    private Boolean connected;
    private Boolean active;
    private Integer rssi;

    public DeviceItem(Device device, DeviceViewModel.DeviceSelection deviceSelection, ArenaConfig arenaConfig, MeasurementUnit unit, DeviceStatus deviceStatus) {
        this.deviceName = device.getName();

        // A selection with a kind overrides the stored type. The ordinal ties roomType to the
        // enum's declaration order, so reordering that enum changes the value.
        if (deviceSelection == null || deviceSelection.getKind() == null) {
            roomType = device.getType();
        } else {
            roomType = deviceSelection.getKind().ordinal();
        }

        // Height goes through Math.abs, so a configured height of -2.5 is stored as 2.5, while
        // width and length are passed as given, all in the supplied unit.
        roomMeasurement = new RoomMeasurement(arenaConfig.getWidth(), Math.abs(arenaConfig.getHeight()), arenaConfig.getLength(), unit);

        connected = deviceStatus.getConnected();
        active = deviceStatus.getActive();
        rssi = deviceStatus.getRssi();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getRoomType() {
        return roomType;
    }

    public RoomMeasurement getRoomMeasurement() {
        return roomMeasurement;
    }

    public Boolean getConnected() {
        return connected;
    }

    public Boolean getActive() {
        return active;
    }

    public Integer getRssi() {
        return rssi;
    }
}
