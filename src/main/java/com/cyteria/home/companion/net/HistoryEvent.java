/*
 * History entry from the server. It adds event id, start and end times in numeric and string form,
 * status, type, flags and call duration to the inherited device id and resolution. getReason and
 * setReason are aliases for the resolution field, and copy makes an independent instance that can
 * be edited and sent back.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HistoryEvent extends DeviceReference implements Serializable {
    @SerializedName("eventId")
    private String eventId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("timestampStr")
    private String timestampStr;
    @SerializedName("status")
    private String status;
    @SerializedName("type")
    private String type;
    @SerializedName("endTimestamp")
    private long endTimestamp;
    @SerializedName("endTimestampStr")
    private String endTimestampStr;
    @SerializedName("isSimulated")
    private boolean isSimulated;
    @SerializedName("isLearning")
    private boolean isLearning;
    @SerializedName("callDuration")
    private int callDuration;

    public String getEventId() {
        return eventId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimestampStr() {
        return timestampStr;
    }

    public String getStatus() {
        return status;
    }

    public boolean isLearning() {
        return isLearning;
    }

    /**
     * There is no separate reason field. Reading or writing the reason goes through the inherited
     * resolution, which is serialized under "resolution".
     */
    public String getReason() {
        return getResolution();
    }

    public void setReason(String reason) {
        setResolution(reason);
    }

    /**
     * Copies every own field and, through the inherited accessors, the device id and resolution
     * into a fresh instance. The strings are shared, which is harmless because String is
     * immutable. A null event throws NullPointerException at the first field read.
     */
    public static HistoryEvent copy(HistoryEvent event) {
        HistoryEvent result = new HistoryEvent();
        result.eventId = event.eventId;
        result.timestamp = event.timestamp;
        result.timestampStr = event.timestampStr;
        result.status = event.status;
        result.type = event.type;
        result.endTimestamp = event.endTimestamp;
        result.endTimestampStr = event.endTimestampStr;
        result.isSimulated = event.isSimulated;
        result.isLearning = event.isLearning;
        result.callDuration = event.callDuration;
        result.setResolution(event.getResolution());
        result.setDeviceId(event.getDeviceId());
        return result;
    }
}
