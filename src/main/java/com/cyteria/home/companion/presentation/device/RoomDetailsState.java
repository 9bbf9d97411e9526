/*
 * Keeps a room's measuring config and its measurement unit as they were and as edited, so a caller
 * can tell which of the two changed. All four are fixed at construction. The selection naming the
 * user and device is attached afterwards.
 */
package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.presentation.roommeasuring.MeasurementUnit;

/**
 * A room measurement edit: the config and the unit before and after the edit,
 * with the selection whose user and device the update goes out for.
 */
public class RoomDetailsState {
    private final DeviceConfigUpdate oldConfig;
    private final DeviceConfigUpdate newConfig;
    private final MeasurementUnit oldUnit;
    private final MeasurementUnit newUnit;
    /**
     * Not final and not set by the constructor, so getSelection returns null until setSelection
     * has been called.
     */
    private DeviceViewModel.DeviceSelection selection;

    public RoomDetailsState(DeviceConfigUpdate oldConfig, DeviceConfigUpdate newConfig,
                            MeasurementUnit oldUnit, MeasurementUnit newUnit) {
        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
        this.oldUnit = oldUnit;
        this.newUnit = newUnit;
    }

    public DeviceConfigUpdate getOldConfig() {
        return oldConfig;
    }

    public DeviceConfigUpdate getNewConfig() {
        return newConfig;
    }

    public MeasurementUnit getOldUnit() {
        return oldUnit;
    }

    public MeasurementUnit getNewUnit() {
        return newUnit;
    }

    public DeviceViewModel.DeviceSelection getSelection() {
        return selection;
    }

    public void setSelection(DeviceViewModel.DeviceSelection selection) {
        this.selection = selection;
    }
}
