/*
 * Gson target for state messages: DeviceMessage.parse decodes the JSON under the event key into
 * it, filling timestamp as a number and status as text.
 */
package com.cyteria.home.companion.fcm;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StatusInfo implements Serializable {

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("status")
    private String status;

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }
}
