/*
 * Gson-mapped record for a device group. The constructor fills only name and comments. address and
 * groupId have no setters, so they get values only when Gson builds or fills the object from JSON.
 * Serializable lets a group be passed whole where Java serialization is used.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceGroup implements Serializable {
    @SerializedName("address")
    private String address;
    @SerializedName("groupId")
    private String groupId;
    @SerializedName("name")
    private String name;
    @SerializedName("comments")
    private String comments;

    /**
     * address and groupId stay null here, so a group built locally and sent as JSON carries only
     * name and comments.
     */
    public DeviceGroup(String name, String comments) {
        this.name = name;
        this.comments = comments;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getComments() {
        return comments;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
