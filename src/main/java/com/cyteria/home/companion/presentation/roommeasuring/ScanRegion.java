package com.cyteria.home.companion.presentation.roommeasuring;

/**
 * The box a device scans, as min and max on each axis in meters.
 */
public class ScanRegion {
    private final double minX, maxX, minY, maxY, minZ, maxZ;

    public ScanRegion(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /**
     * True when each minimum lies below its maximum.
     */
    public boolean isUsable() {
        return minX < maxX && minY < maxY && minZ < maxZ;
    }
}
