/*
 * Holds a room's width, depth and device offset in meters, with the unit they are shown in, as a
 * mutable value that can be copied, checked for size and compared field by field.
 */
package com.cyteria.home.companion.presentation.roommeasuring;

import java.util.Objects;

/**
 * A room's width, depth and the device's offset, in meters, with the unit they are shown in.
 */
public class RoomMeasurement {
    /**
     * The largest width and depth a device covers.
     */
    private static final double MAX_SIZE_METERS = 6;

    private double width;
    private double depth;
    private double offset;
    private MeasurementUnit unit;

    public RoomMeasurement(double width, double depth, double offset, MeasurementUnit unit) {
        this.width = width;
        this.depth = depth;
        this.offset = offset;
        this.unit = unit;
    }

    /**
     * Copies all four fields; the unit is an enum constant, so sharing it between the copies is
     * the same as copying it.
     */
    public RoomMeasurement(RoomMeasurement other) {
        this(other.width, other.depth, other.offset, other.unit);
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }

    public void setUnit(MeasurementUnit unit) {
        this.unit = unit;
    }

    /**
     * Width and depth must each be above zero and at most 6 m; offset and unit are not checked.
     * For example, 6.0 by 0.01 passes, while 0 by 3 and 6.1 by 3 fail.
     */
    public boolean isValid() {
        return width > 0 && depth > 0 && width <= MAX_SIZE_METERS && depth <= MAX_SIZE_METERS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RoomMeasurement that = (RoomMeasurement) o;
        // Doubles are compared with exact ==, so 2.0 and 2.0000001 make two rooms unequal; the
        // unit is compared by identity, which is enough for enum constants.
        return width == that.width && depth == that.depth && offset == that.offset && unit == that.unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, depth, offset, unit);
    }
}
