package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of a device's history, newest first.
 */
public class EventHistory {
    @SerializedName("events")
    private List<HistoryEvent> events;

    public List<HistoryEvent> getEvents() {
        return events;
    }
}
