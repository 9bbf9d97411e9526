// Stand-in for a Twilio Voice call invite, made from a push's data: accepting makes a Call with no audio.
package com.twilio.voice;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CallInvite implements Parcelable {

    public static final Parcelable.Creator<CallInvite> CREATOR = new Parcelable.Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel source) {
            String callSid = source.readString();
            String from = source.readString();
            String to = source.readString();
            Bundle bundle = source.readBundle(CallInvite.class.getClassLoader());
            Map<String, String> customParameters = new HashMap<>();
            for (String key : bundle.keySet()) {
                customParameters.put(key, bundle.getString(key));
            }
            return new CallInvite(callSid, from, to, customParameters);
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };

    private final String callSid;
    private final String from;
    private final String to;
    private final Map<String, String> customParameters;

    CallInvite(String callSid, String from, String to, Map<String, String> customParameters) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
        this.customParameters = customParameters;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    /**
     * The call starts connecting; it connects later on the main looper.
     */
    public Call accept(Context context, Call.Listener listener) {
        return new Call(callSid, from, to, listener);
    }

    /**
     * There is no caller here to tell.
     */
    public void reject(Context context) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> parameter : customParameters.entrySet()) {
            bundle.putString(parameter.getKey(), parameter.getValue());
        }
        dest.writeBundle(bundle);
    }
}
