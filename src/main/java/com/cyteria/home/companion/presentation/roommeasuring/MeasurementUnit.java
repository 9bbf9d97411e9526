package com.cyteria.home.companion.presentation.roommeasuring;

/**
 * The unit room sizes are shown in. Sizes are kept in meters; the preference stores the ordinal.
 */
public enum MeasurementUnit {
    METERS,
    INCHES;

    private static final double METERS_PER_INCH = 0.0254;

    /**
     * The constant at index, METERS for an index out of range.
     */
    public static MeasurementUnit fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : METERS;
    }

    /**
     * Converts meters to inches.
     */
    public double fromMeters(double meters) {
        return meters / METERS_PER_INCH;
    }

    /**
     * Converts inches to meters.
     */
    public double toMeters(double inches) {
        return inches * METERS_PER_INCH;
    }
}
