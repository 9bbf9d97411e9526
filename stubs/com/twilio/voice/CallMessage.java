// Stand-in's shared part of a Twilio Voice CallInvite and CancelledCallInvite: the call push's data they are made from.
package com.twilio.voice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The data: twi_call_sid, twi_from, twi_to and the custom parameters (every key not starting with
 * twi_). A parcel carries the whole data.
 */
abstract class CallMessage implements Parcelable {

    final Map<String, String> data;

    CallMessage(Map<String, String> data) {
        this.data = data;
    }

    static Map<String, String> read(Parcel source) {
        Map<String, String> data = new HashMap<>();
        source.readMap(data, CallMessage.class.getClassLoader());
        return data;
    }

    public String getCallSid() {
        return data.get("twi_call_sid");
    }

    public String getFrom() {
        return data.get("twi_from");
    }

    public String getTo() {
        return data.get("twi_to");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(data);
    }
}
