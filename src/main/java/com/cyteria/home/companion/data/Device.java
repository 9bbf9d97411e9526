/*
 * Plain data for one backend device, filled by Gson from its id, name and roomType fields or by
 * the constructor.
 */
package com.cyteria.home.companion.data;

import com.google.gson.annotations.SerializedName;

/**
 * A device as the backend describes it. roomType is a RoomType ordinal.
 */
public class Device {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("roomType")
    private int roomType;

    public Device(String id, String name, int roomType) {
        this.id = id;
        this.name = name;
        this.roomType = roomType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRoomType() {
        return roomType;
    }

    /**
     * Same value as getRoomType; both return the stored ordinal.
     */
    public int getType() {
        return roomType;
    }
}
