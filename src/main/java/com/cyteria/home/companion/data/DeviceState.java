/*
 * Holds one device's reported state as parsed from JSON (status and timestamps), plus an attached
 * history event and presence data, and decides from them whether the device counts as active.
 * DeviceStateManager copies instances through the copy constructor before storing them in a status
 * holder.
 */
package com.cyteria.home.companion.data;

import com.google.gson.annotations.SerializedName;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.presence.PresenceData;

public class DeviceState {
    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("status")
    private String status;

    @SerializedName("sinceTimestamp")
    private Long sinceTimestamp;

    @SerializedName("learningEndTimestamp")
    private Long learningEndTimestamp;

    private HistoryEvent eventInfo;
    private PresenceData detailInfo;

    /**
     * Scalar fields are taken over directly; eventInfo and detailInfo go through HistoryEvent.copy
     * and PresenceData.copyOf and stay null when the source's are null.
     */
    public DeviceState(DeviceState state) {
        status = state.getStatus();
        timestamp = state.getTimestamp();
        sinceTimestamp = state.getSinceTimestamp();
        learningEndTimestamp = state.getLearningEndTimestamp();
        if (state.eventInfo != null) {
            this.eventInfo = HistoryEvent.copy(state.eventInfo);
        }
        if (state.detailInfo != null) {
            this.detailInfo = PresenceData.copyOf(state.detailInfo);
        }
    }

    public DeviceState() {

    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the same status field as getStatus.
     */
    public String getPhase() {
        return status;
    }

    public PresenceData getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(PresenceData detailInfo) {
        this.detailInfo = detailInfo;
    }

    public HistoryEvent getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(HistoryEvent historyEvent) {
        this.eventInfo = historyEvent;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getSinceTimestamp() {
        return sinceTimestamp;
    }

    public Long getLearningEndTimestamp() {
        return learningEndTimestamp;
    }

    /**
     * Active means an event is attached, its status matches the device type, and the state's own
     * status is neither "disconnected" nor "error". Example: status "connected" with event status
     * "fall_confirmed" is active for type 2 but not for type 1.
     */
    public boolean isActive(int deviceType) {
        boolean isDisconnected = status.equals("disconnected") || status.equals("error");
        return eventInfo != null && matchesEventType(eventInfo.getStatus(), deviceType) && !isDisconnected;
    }

    /**
     * Type 1 accepts only "calling" and "on_call"; every other type also accepts "fall_confirmed".
     * A null event status never matches.
     */
    private boolean matchesEventType(String eventStatus, int deviceType) {
        if (deviceType == 1) {
            return eventStatus != null && (eventStatus.equals("calling") || eventStatus.equals("on_call"));
        } else {
            return eventStatus != null && (eventStatus.equals("fall_confirmed") || eventStatus.equals("calling") || eventStatus.equals("on_call"));
        }
    }
}
