package com.cyteria.home.companion.config;

import com.google.gson.annotations.SerializedName;

/**
 * The part of the room a device watches, in metres from the device: x across the room, y from
 * yMin (the far wall, negative) to yMax, z the lower bound and height the upper one.
 */
public class ArenaConfig {
    @SerializedName("minX")
    private double minX;
    @SerializedName("maxX")
    private double maxX;
    @SerializedName("minY")
    private double minY;
    @SerializedName("maxY")
    private double maxY;
    @SerializedName("z")
    private double z;
    @SerializedName("height")
    private double height;
    @SerializedName("xOffset")
    private double xOffset;
    @SerializedName("maxTargets")
    private int maxTargets;
    @SerializedName("orientation")
    private int orientation;
    @SerializedName("mount")
    private DefaultMount mount;
    @SerializedName("settings")
    private Settings settings;

    public ArenaConfig(double minX, double maxX, double z, double minY, double xOffset, double height,
                       int maxTargets, int orientation) {
        this.minX = minX;
        this.maxX = maxX;
        this.z = z;
        this.minY = minY;
        this.xOffset = xOffset;
        this.height = height;
        this.maxTargets = maxTargets;
        this.orientation = orientation;
    }

    public static ArenaConfig copyOf(ArenaConfig other) {
        ArenaConfig copy = new ArenaConfig(other.minX, other.maxX, other.z, other.minY, other.xOffset,
                other.height, other.maxTargets, other.orientation);
        copy.maxY = other.maxY;
        copy.mount = other.mount;
        copy.settings = other.settings;
        return copy;
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getWidth() {
        return maxX - minX;
    }

    /**
     * Centres the width on the device.
     */
    public void setWidth(double width) {
        minX = -width / 2;
        maxX = width / 2;
    }

    public double getDepth() {
        return minY;
    }

    public void setYMin(double minY) {
        this.minY = minY;
    }

    public double getOffset() {
        return maxY;
    }

    public double getLength() {
        return maxY;
    }

    public void setYMax(double maxY) {
        this.maxY = maxY;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setXOffset(double xOffset) {
        this.xOffset = xOffset;
    }

    public void setMount(DefaultMount mount) {
        this.mount = mount;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Compares the bounds and the two counts; mount and settings are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArenaConfig that = (ArenaConfig) o;
        return minX == that.minX && maxX == that.maxX && minY == that.minY && maxY == that.maxY && z == that.z
                && height == that.height && xOffset == that.xOffset && maxTargets == that.maxTargets
                && orientation == that.orientation;
    }

    /**
     * How the device is mounted; the device's own defaults apply.
     */
    public static class DefaultMount {
        public static DefaultMount create() {
            return new DefaultMount();
        }
    }

    /**
     * The arena's tracking settings; the device's own defaults apply.
     */
    public static class Settings {
        public static Settings defaults() {
            return new Settings();
        }
    }
}
