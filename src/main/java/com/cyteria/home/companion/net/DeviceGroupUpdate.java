package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

/**
 * The editable fields of a device group, sent as the body of a group update.
 */
public class DeviceGroupUpdate {
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("comments")
    private String comments;

    public DeviceGroupUpdate(String name, String address, String comments) {
        this.name = name;
        this.address = address;
        this.comments = comments;
    }
}
