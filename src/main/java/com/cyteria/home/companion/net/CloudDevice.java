package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Like PairedDevice, but the room type is a nullable Integer and there is no device type.
 */
public class CloudDevice {

    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    @SerializedName("roomType")
    private Integer roomType;

    public CloudDevice(String name, String id, Integer roomType) {
        this.name = name;
        this.id = id;
        this.roomType = roomType;
    }

    public String getId(){
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getRoomType() {
        return roomType;
    }

    /**
     * All three fields are compared. name and id must be non-null on this side, or equals throws;
     * the room type may be null on either side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CloudDevice that = (CloudDevice)o;
        return (name.equals(that.name) && id.equals(that.id) && Objects.equals(roomType, that.roomType));
    }
}
