// Stand-in for a Twilio Voice call invite, made from a push's data: accepting makes a Call with no audio.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CallInvite extends CallMessage {

    public static final Parcelable.Creator<CallInvite> CREATOR = new Parcelable.Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel source) {
            return new CallInvite(read(source));
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };

    CallInvite(Map<String, String> data) {
        super(data);
    }

    public Map<String, String> getCustomParameters() {
        Map<String, String> customParameters = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!entry.getKey().startsWith("twi_")) {
                customParameters.put(entry.getKey(), entry.getValue());
            }
        }
        return customParameters;
    }

    /**
     * The call starts connecting; it connects later on the main looper.
     */
    public Call accept(Context context, Call.Listener listener) {
        return new Call(getCallSid(), getFrom(), getTo(), listener);
    }

    /**
     * There is no caller here to tell.
     */
    public void reject(Context context) {
    }
}
