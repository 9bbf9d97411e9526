package com.cyteria.home.companion.presentation.device;

/**
 * The room a device watches. A device stores the ordinal as its roomType, so the order is fixed.
 */
public enum RoomType {
    BATHROOM,
    BEDROOM,
    FAMILY_ROOM,
    HALL,
    KITCHEN,
    DINING_ROOM,
    LIVING_ROOM,
    OTHER;

    /**
     * An index outside the constants gives OTHER.
     */
    public static RoomType from(int index) {
        return index >= 0 && index < values().length ? values()[index] : OTHER;
    }

    public static RoomType fromValue(int index) {
        return from(index);
    }
}
