/*
 * Gson-mapped device paired to the account, holding a name, id, room type and device type; it is
 * Serializable so it can be written as one object. Equality and hash code use only name and id, so
 * two entries that differ only in room or device type are equal.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;
import com.cyteria.home.companion.presentation.device.RoomType;

import java.io.Serializable;

public class PairedDevice implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    @SerializedName("roomType")
    private int roomType;

    @SerializedName("deviceType")
    private int deviceType;



    public PairedDevice(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public PairedDevice(String name, String id, int roomType){
        this.name = name;
        this.id = id;
        this.roomType = roomType;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName(){
        if (name == null){
            // With no name, the room type indexes the RoomType constants, so a room type of 0
            // shows the first constant's name; a value outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            return RoomType.values()[roomType].name();
        }
        return name;
    }

    public int getRoomType(){
        return roomType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PairedDevice that = (PairedDevice) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
