/*
 * Holds one contact for JSON mapping with Gson, using the names in each SerializedName annotation,
 * and is Serializable so it can be passed whole between components. The constructor fills name,
 * phone number and priority. No setter exists here for uid or type, so they stay null and 0 unless
 * Gson fills them from JSON.
 */
package com.cyteria.home.companion.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactInfo implements Serializable {

    @SerializedName("uid")
    private String uid;

    @SerializedName("name")
    private String name;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("priority")
    private int priority;

    @SerializedName("type")
    private int type;


    public ContactInfo(String name, String phoneNum, int priority){
        this.name = name;
        this.phoneNumber = phoneNum;
        this.priority = priority;
    }


    public String getName() {
        return name;
    }

    public String getUid(){
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int pri){
        priority = pri;
    }

    public void setName(String inputName) {
        name = inputName;
    }

    public void setPhoneNumber(String phoneNum){
        phoneNumber = phoneNum;
    }
    public int getType() {
        return type;
    }

}
