// Stand-in for a cancelled Twilio Voice call invite, made from a push's data.
package com.twilio.voice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class CancelledCallInvite extends CallMessage {

    public static final Parcelable.Creator<CancelledCallInvite> CREATOR = new Parcelable.Creator<CancelledCallInvite>() {
        @Override
        public CancelledCallInvite createFromParcel(Parcel source) {
            return new CancelledCallInvite(read(source));
        }

        @Override
        public CancelledCallInvite[] newArray(int size) {
            return new CancelledCallInvite[size];
        }
    };

    CancelledCallInvite(Map<String, String> data) {
        super(data);
    }
}
