// Stand-in for a Twilio Voice call: connects and ends on the main looper, keeps hold and mute; no audio.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {

    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public interface Listener {
        void onRinging(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String sid;
    private final String from;
    private final String to;
    private final Listener listener;
    private State state = State.CONNECTING;
    private boolean onHold;
    private boolean muted;

    Call(String sid, String from, String to, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.to = to;
        this.listener = listener;
        // Connects on the next main-looper turn with no network, so onConnectFailure never fires,
        // unlike Twilio, where connecting can fail.
        mainHandler.post(this::connect);
    }

    private void connect() {
        if (state == State.CONNECTING) {
            state = State.CONNECTED;
            listener.onConnected(this);
        }
    }

    public String getSid() {
        return sid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public State getState() {
        return state;
    }

    public void disconnect() {
        if (state != State.DISCONNECTED) {
            state = State.DISCONNECTED;
            mainHandler.post(() -> listener.onDisconnected(this, null));
        }
    }

    /**
     * Only stores the flag; Twilio also holds the audio.
     */
    public void hold(boolean hold) {
        onHold = hold;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }
}
