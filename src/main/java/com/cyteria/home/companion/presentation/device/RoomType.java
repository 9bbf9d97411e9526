package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.gen2.R;

/**
 * The room a device watches, with its name and icon. A device stores the ordinal as its roomType,
 * so the order is fixed.
 */
public enum RoomType {
    BATHROOM(R.string.room_type_bathroom, R.drawable.icons_room_type_bathroom),
    BEDROOM(R.string.room_type_bedroom, R.drawable.icons_room_type_bedroom),
    FAMILY_ROOM(R.string.room_type_family_room, R.drawable.icons_room_type_family_room),
    HALL(R.string.room_type_hall, R.drawable.icons_room_type_hall),
    KITCHEN(R.string.room_type_kitchen, R.drawable.icons_room_type_kitchen),
    DINING_ROOM(R.string.room_type_dining_room, R.drawable.icons_room_type_dining_room),
    LIVING_ROOM(R.string.room_type_living_room, R.drawable.icons_room_type_living_room),
    OTHER(R.string.room_type_other, R.drawable.icons_room_type_other);

    private final int labelRes;
    private final int iconRes;

    RoomType(int labelRes, int iconRes) {
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * An index outside the constants gives OTHER.
     */
    public static RoomType from(int index) {
        return index >= 0 && index < values().length ? values()[index] : OTHER;
    }
}
