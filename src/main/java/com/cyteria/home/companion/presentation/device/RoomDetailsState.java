package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.presentation.roommeasuring.MeasurementUnit;

/**
 * A room measurement edit: the config and the unit before (primary) and after (secondary) the
 * edit, with the selection whose user and device the update goes out for.
 */
public class RoomDetailsState {
    private final DeviceConfigUpdate primaryMeasurement;
    private final DeviceConfigUpdate secondaryMeasurement;
    private final MeasurementUnit primaryRoom;
    private final MeasurementUnit secondaryRoom;
    private DeviceViewModel.DeviceSelection listener;

    public RoomDetailsState(DeviceConfigUpdate primaryMeasurement, DeviceConfigUpdate secondaryMeasurement,
                            MeasurementUnit primaryRoom, MeasurementUnit secondaryRoom) {
        this.primaryMeasurement = primaryMeasurement;
        this.secondaryMeasurement = secondaryMeasurement;
        this.primaryRoom = primaryRoom;
        this.secondaryRoom = secondaryRoom;
    }

    public DeviceConfigUpdate getPrimaryMeasurement() {
        return primaryMeasurement;
    }

    public DeviceConfigUpdate getSecondaryMeasurement() {
        return secondaryMeasurement;
    }

    public MeasurementUnit getPrimaryRoom() {
        return primaryRoom;
    }

    public MeasurementUnit getSecondaryRoom() {
        return secondaryRoom;
    }

    public DeviceViewModel.DeviceSelection getListener() {
        return listener;
    }

    public void setListener(DeviceViewModel.DeviceSelection listener) {
        this.listener = listener;
    }
}
