package com.cyteria.home.companion.invite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;

import java.util.Map;

/**
 * Holds exactly one of a live CallInvite or a CancelledCallInvite, depending on the constructor
 * used; the other stays null. It is Parcelable so InviteQueue can pass it as an Intent extra.
 */
public class Invite implements Parcelable {

    public static final Parcelable.Creator<Invite> CREATOR = new Parcelable.Creator<Invite>() {
        @Override
        public Invite createFromParcel(Parcel source) {
            return new Invite(source);
        }

        @Override
        public Invite[] newArray(int size) {
            return new Invite[size];
        }
    };
    private CallInvite callInvite;
    private CancelledCallInvite cancelledInvite;

    public Invite(CallInvite callInvite) {
        this.callInvite = callInvite;
    }

    public Invite(CancelledCallInvite cancelledInvite) {
        this.cancelledInvite = cancelledInvite;
    }

    /**
     * Must read in the same order writeToParcel writes: callInvite, then cancelledInvite. The
     * absent one comes back null.
     */
    protected Invite(Parcel in) {
        callInvite = in.readParcelable(CallInvite.class.getClassLoader());
        cancelledInvite = in.readParcelable(CancelledCallInvite.class.getClassLoader());
    }

    /**
     * A cancelled invite yields null here and is never accepted.
     */
    public Call accept(Context context, Call.Listener listener){
        if (callInvite != null) {
            return callInvite.accept(context, listener);
        }
        /* Return null otherwise */
        return null;
    }

    public String getCallSid(){
        if (cancelledInvite != null) {
            return cancelledInvite.getCallSid();
        } else if (callInvite != null) {
            return callInvite.getCallSid();
        }
        /* Return null otherwise */
        return null;
    }

    public String getFrom(){
        if (cancelledInvite != null) {
            return cancelledInvite.getFrom();
        } else if (callInvite != null) {
            return callInvite.getFrom();
        }
        /* Return null otherwise */
        return null;
    }

    public String getTo(){
        if (cancelledInvite != null) {
            return cancelledInvite.getTo();
        } else if (callInvite != null) {
            return callInvite.getTo();
        }
        /* Return null otherwise */
        return null;
    }

    /**
     * These values feed InviteQueue, which keeps only state 0, and CallManager, which adds 1 for
     * an active call.
     */
    public int getState() {
        /* return pending (0) if there is callInvite, or cancelled (-1) otherwise */
        return (callInvite != null) ? 0 : -1;
    }

    public Map<String, String> getCustomParameters(){
        if (callInvite != null) {
            return callInvite.getCustomParameters();
        }
        /* Return null otherwise */
        return null;
    }

    /**
     * Does nothing for a cancelled invite.
     */
    public void reject(Context context) {
        if (callInvite != null) {
            callInvite.reject(context);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(callInvite, flags);
        dest.writeParcelable(cancelledInvite, flags);
    }
}
