/*
 * Maps a JSON object's presenceEvents array to a list of readings; the getter returns the held
 * list, not a copy.
 */
package com.cyteria.home.companion.presence;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PresenceEventList {
    @SerializedName("presenceEvents")
    private ArrayList<PresenceData> presenceEvents;

    public List<PresenceData> getPresenceEvents() {
        return presenceEvents;
    }
}
