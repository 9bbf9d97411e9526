/*
 * Turns the string map of a push message into a typed DeviceMessage. The data key type picks a
 * parser: status and unpair read flat keys from the map, while event and state decode JSON held
 * under the key event. parse returns null whenever no payload results, so callers treat null as a
 * message to drop. The class is Serializable so a message, payload included, can travel in an
 * Intent extra.
 */
package com.cyteria.home.companion.fcm;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.presence.PresenceData;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage implements Serializable {

    /**
     * Values 4 and 5 equal the event type codes that parse maps to presence and dashboard events;
     * TYPE_MANUAL_UNPAIR is built locally by MessageHandler and never parsed.
     */
    public static final int TYPE_STATUS = 1;
    public static final int TYPE_UNPAIR = 2;
    public static final int TYPE_STATE = 3;
    public static final int TYPE_PRESENCE = 4;
    public static final int TYPE_DASHBOARD_EVENT = 5;
    public static final int TYPE_MANUAL_UNPAIR = 6;

    @SerializedName("type")
    private int type;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("payload")
    private Object payload;

    public DeviceMessage(int type, String deviceId, Object payload) {
        this.type = type;
        this.deviceId = deviceId;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Object getPayload() {
        return payload;
    }

    private static StatusMessage parseStatus(Map<String, String> data) {
        return new StatusMessage(data.get("oldStatus"),
                data.get("deviceId"),
                data.get("status"),
                data.get("timestamp"),
                data.get("deviceName"));
    }

    private static UnpairMessage parseUnpair(Map<String, String> data) {
        // The type field is fixed to unpair, which tells these apart from the manual_unpair
        // messages MessageHandler creates.
        return new UnpairMessage("unpair",
                data.get("deviceId"),
                data.get("oldStatus"),
                data.get("timestamp"),
                data.get("deviceName"));
    }

    public static DeviceMessage parse(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Object payload = null;
        // -1 remains only when no payload is set, and then parse returns null, so callers never
        // see it.
        int type = -1;

        String messageType = data.get("type");
        if (messageType != null) {
            switch (messageType) {
                case "status":
                    payload = parseStatus(data);
                    type = TYPE_STATUS;
                    break;
                case "unpair":
                    payload = parseUnpair(data);
                    type = TYPE_UNPAIR;
                    break;
                case "event": {
                    Gson gson = new Gson();
                    try {
                        // The event value is itself a JSON string. Its int type picks the payload
                        // class, and its payload field, read as a string, is decoded by Gson.
                        // Example: an event with type 5 gives a HistoryEvent tagged
                        // TYPE_DASHBOARD_EVENT.
                        JSONObject event = new JSONObject(data.get("event"));
                        int eventType = event.getInt("type");
                        // Event types other than 4 and 5 leave payload null, so the message is
                        // dropped.
                        switch (eventType) {
                            case 4: {
                                payload = gson.fromJson(event.getString("payload"), PresenceData.class);
                                type = TYPE_PRESENCE;
                                break;
                            }
                            case 5: {
                                payload = gson.fromJson(event.getString("payload"), HistoryEvent.class);
                                type = TYPE_DASHBOARD_EVENT;
                                break;
                            }
                        }
                    } catch (JSONException | JsonSyntaxException e) {
                        // A missing field or malformed JSON leaves payload null, so parse returns
                        // null.
                        e.printStackTrace();
                    }
                    break;
                }
                case "state": {
                    Gson gson = new Gson();
                    String info = data.get("event");
                    if (info != null) {
                        try {
                            // type is set before decoding, but if decoding throws, payload stays
                            // null and the message is still dropped.
                            type = TYPE_STATE;
                            payload = gson.fromJson(info, StatusInfo.class);
                        } catch (JsonSyntaxException e) {
                            // suppress error, the push message is probably malformed
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }

        if (payload != null) {
            // For every type, deviceId comes from the top-level data map, not from the payload.
            return new DeviceMessage(type, data.get("deviceId"), payload);
        } else {
            return null;
        }
    }
}
