package com.cyteria.home.companion.invite;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.model.DeviceEntry;

import java.util.Locale;
import java.util.Map;

/**
 * Owns one incoming invite and the call accepted from it. Every user action and call event is
 * logged to the analytics sink. Call events are also forwarded to the optional CallEvents
 * listener.
 */
public class CallManager {
    private static final String TAG = "CallManager";
    private final Context context;
    private Invite invite;
    private Call call;
    private long connectTime;
    private AnalyticsTracker eventSink;
    private Map<String, String> customParameters;
    private CallEvents listener;
    private String inviteFrom;
    /**
     * Stays MODE_INVALID until setAudioFocus(true) first stores the real mode.
     */
    private int audioModeBackup = AudioManager.MODE_INVALID;
    private final AudioManager audioManager;
    private AudioFocusRequest focusRequest;

    /**
     * callInvite must be non-null. Its caller and custom parameters are copied here, so
     * getInviteFrom and isTestCall keep their values after the invite is cleared.
     */
    public CallManager(Context context, Invite callInvite, AnalyticsTracker eventSink) {
        this.context = context;
        invite = callInvite;
        customParameters = callInvite.getCustomParameters();
        listener = null;
        this.eventSink = eventSink;
        inviteFrom = callInvite.getFrom();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns 1 for a call in progress, otherwise the invite state (0 pending, -1 cancelled). -1
     * is also returned with no invite at all, so cancelled and cleared look the same.
     */
    public int getCallState(){
        if (call != null) {
            /* Active call */
            return 1;
        } else if (invite != null) {
            return invite.getState();
        }
        /* Return invalid state otherwise */
        return -1;
    }

    /**
     * Drops the invite without rejecting it or logging anything.
     */
    public void clearInvite(){
        invite = null;
    }

    /**
     * The event is logged even when there is no invite, carrying only its name.
     */
    public void accept() {
        /* Prepare analytics event builder */
        final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        analyticsEventBuilder.setName("onUserAcceptedCall");

        /* Accept invite if not null */
        if (invite != null) {
            call = invite.accept(context, createCallListener());

            /* analytics event */
            analyticsEventBuilder.addParam("extraIncomingCallSid", invite.getCallSid());
            analyticsEventBuilder.addParam("extraIncomingCallFrom", invite.getFrom());
            analyticsEventBuilder.addParam("extraIncomingCallTo", invite.getTo());
            analyticsEventBuilder.addParam("extraIncomingCallState", call.getState());
        }

        /* send analytics event */
        eventSink.logEvent(analyticsEventBuilder.build());
    }

    /**
     * Reject goes out before the event is logged, and the invite is cleared only afterwards, so
     * the event still carries the invite's sid, caller and state.
     */
    public void decline() {
        if (invite != null){
            invite.reject(context);
        }

         /* Prepare analytics event builder */
        final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        analyticsEventBuilder.setName("onUserDeclinedCall");

        if (invite != null) {
            /* analytics event */
            analyticsEventBuilder.addParam("extraIncomingCallSid", invite.getCallSid());
            analyticsEventBuilder.addParam("extraIncomingCallFrom", invite.getFrom());
            analyticsEventBuilder.addParam("extraIncomingCallTo", invite.getTo());
            analyticsEventBuilder.addParam("extraIncomingCallState", invite.getState());
        }

        /* send analytics event */
        eventSink.logEvent(analyticsEventBuilder.build());

        /* Clear the invite */
        invite = null;
    }

    /**
     * Does nothing without a call. The event is logged before disconnecting, so it records the
     * state while the call is still up. onDisconnected later clears call and invite when the end
     * is reported.
     */
    public void disconnect() {
        if (call != null) {
            /* Prepare analytics event builder */
            final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
            analyticsEventBuilder.setName("onUserEndedActiveCall");

            /* Analytics event */
            analyticsEventBuilder.addParam("extraIncomingCallSid", call.getSid());
            analyticsEventBuilder.addParam("extraIncomingCallFrom", call.getFrom());
            analyticsEventBuilder.addParam("extraIncomingCallTo", call.getTo());
            analyticsEventBuilder.addParam("extraIncomingCallState", call.getState());

            /* send analytics event */
            eventSink.logEvent(analyticsEventBuilder.build());

            /* Disconnect the call */
            call.disconnect();
            call = null;
        }
    }

    /**
     * The speaker state is read back after setting it, so the event records what AudioManager
     * reports. The event fields come from the invite, which must still be set.
     */
    public void setSpeakerOn(boolean enable) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(enable);

            /* Prepare analytics event builder */
            final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
            analyticsEventBuilder.setName("onUserToggledSpeakerButton");

            /* analytics event */
            analyticsEventBuilder.addParam("extraIncomingCallSid", invite.getCallSid());
            analyticsEventBuilder.addParam("extraIncomingCallFrom", invite.getFrom());
            analyticsEventBuilder.addParam("extraIncomingCallTo", invite.getTo());
            analyticsEventBuilder.addParam("extraIncomingCallState", invite.getState());
            analyticsEventBuilder.addParam("extraIsCallOnSpeaker", this.audioManager.isSpeakerphoneOn());

            /* send analytics event */
            eventSink.logEvent(analyticsEventBuilder.build());
        }
    }

    /**
     * Requires both a call and an invite. The hold flag logged is read back from the call after
     * the change.
     */
    public void setHold(boolean enable){
        call.hold(enable);

        /* Prepare analytics event builder */
        final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        analyticsEventBuilder.setName("onUserToggledHoldButton");

        /* analytics event */
        analyticsEventBuilder.addParam("extraIncomingCallSid", invite.getCallSid());
        analyticsEventBuilder.addParam("extraIncomingCallFrom", invite.getFrom());
        analyticsEventBuilder.addParam("extraIncomingCallTo", invite.getTo());
        analyticsEventBuilder.addParam("extraIncomingCallState", invite.getState());
        analyticsEventBuilder.addParam("extraIsCallOnHold", call.isOnHold());

        /* send analytics event */
        eventSink.logEvent(analyticsEventBuilder.build());
    }

    /**
     * Has the same preconditions as setHold. It logs the muted flag read back from the call.
     */
    public void setMuted(boolean enable){
        call.mute(enable);

        /* Prepare analytics event builder */
        final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        analyticsEventBuilder.setName("onUserToggledMuteButton");

        /* analytics event */
        analyticsEventBuilder.addParam("extraIncomingCallSid", invite.getCallSid());
        analyticsEventBuilder.addParam("extraIncomingCallFrom", invite.getFrom());
        analyticsEventBuilder.addParam("extraIncomingCallTo", invite.getTo());
        analyticsEventBuilder.addParam("extraIncomingCallState", invite.getState());
        analyticsEventBuilder.addParam("extraIsCallMuted", call.isMuted());

        /* send analytics event */
        eventSink.logEvent(analyticsEventBuilder.build());
    }

    /**
     * Returns the caller captured at construction. Unlike getCurrentFrom, it survives clearInvite,
     * decline and onDisconnected.
     */
    public String getInviteFrom() {
        return inviteFrom;
    }

    /**
     * Returns the text "null", not a null reference, when there is no invite.
     */
    public String getCurrentFrom() {
        return invite != null ? invite.getFrom() : "null";
    }

    public Invite getInvite() {
        return invite;
    }

    /**
     * A new listener is created per accept. Its callbacks update this manager's call, invite and
     * audio state.
     */
    private Call.Listener createCallListener() {
        return new Call.Listener() {
            @Override
            public void onRinging(Call call) {
            }

            @Override
            public void onConnectFailure(Call call, CallException e) {
                // Audio mode and focus are released first, so a failed connect does not leave the
                // device in communication mode.
                setAudioFocus(false);
                Log.d(TAG, "Connect failure");
                // The field is cleared, but the callback's own call is still used for the event
                // below.
                CallManager.this.call = null;

                /* Prepare error string */
                String s = String.format(Locale.getDefault(), "Call ErrorObject: %d, %s", e.getErrorCode(), e.getMessage());
                // For code 5 and message "x", s is "Call ErrorObject: 5, x". The digits follow the
                // default locale.
                Log.e(TAG, s);

                /* Prepare analytics event builder */
                final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
                analyticsEventBuilder.setName("onCallFailure");

                /* analytics event */
                analyticsEventBuilder.addParam("extraIncomingCallSid", call.getSid());
                analyticsEventBuilder.addParam("extraIncomingCallFrom", call.getFrom());
                analyticsEventBuilder.addParam("extraIncomingCallTo", call.getTo());
                analyticsEventBuilder.addParam("extraIncomingCallState", call.getState());
                analyticsEventBuilder.addParam("extraCallError", s);

                /* send analytics event */
                eventSink.logEvent(analyticsEventBuilder.build());

                /* Notify listeners*/
                if (listener != null) {
                    // The listener receives a DeviceEntry built from the error message and code.
                    listener.onCallConnectFailure(new DeviceEntry(e.getMessage(), e.getErrorCode()));
                }
            }

            @Override
            public void onConnected(Call call) {
                // Focus and communication mode are taken before the call is stored and reported.
                setAudioFocus(true);
                Log.d(TAG, "Connected");
                CallManager.this.call = call;

                // Wall-clock milliseconds. The same value is returned by getConnectTime and passed
                // to the listener.
                connectTime = System.currentTimeMillis();
                /* Prepare analytics event builder */
                final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
                analyticsEventBuilder.setName("onCallConnected");

                /* analytics event */
                analyticsEventBuilder.addParam("extraIncomingCallSid", call.getSid());
                analyticsEventBuilder.addParam("extraIncomingCallFrom", call.getFrom());
                analyticsEventBuilder.addParam("extraIncomingCallTo", call.getTo());
                analyticsEventBuilder.addParam("extraIncomingCallState", call.getState());

                /* send analytics event */
                eventSink.logEvent(analyticsEventBuilder.build());

                /* Notify listeners*/
                if (listener != null) {
                    listener.onCallConnected(connectTime);
                }

            }

            @Override
            public void onDisconnected(Call call, CallException e) {

                setAudioFocus(false);
                Log.d(TAG, "Disconnected");

                // Both call and invite are cleared, so afterwards getCallState returns -1 and
                // isActive returns false.
                CallManager.this.call = null;
                invite = null;
                /* Prepare analytics event builder */
                final AnalyticsEvent.AnalyticsEventBuilder analyticsEventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
                analyticsEventBuilder.setName("onCallDisconnected");

                /* analytics event */
                analyticsEventBuilder.addParam("extraIncomingCallSid", call.getSid());
                analyticsEventBuilder.addParam("extraIncomingCallFrom", call.getFrom());
                analyticsEventBuilder.addParam("extraIncomingCallTo", call.getTo());
                analyticsEventBuilder.addParam("extraIncomingCallState", call.getState());

                /* If an error occurred */
                if (e != null) {
                    /* Prepare error string */
                    String s = String.format(Locale.getDefault(), "Call ErrorObject: %d, %s", e.getErrorCode(), e.getMessage());
                    Log.e(TAG, s);

                    /* Update analytics event */
                    analyticsEventBuilder.addParam("extraCallError", s);
                }

                /* Send analytics event */
                eventSink.logEvent(analyticsEventBuilder.build());

                /* Notify listeners for disconnected events*/
                if (listener != null) {
                    listener.onCallDisconnected();
                }

            }
        };
    }

    public long getConnectTime() {
        return connectTime;
    }

    /**
     * With no call this reports DISCONNECTED, so isActive is false after a failure or hang-up.
     */
    private Call.State getCurrentState() {
        return call != null ? call.getState() : Call.State.DISCONNECTED;
    }

    /**
     * CONNECTING counts as active, as well as CONNECTED.
     */
    public boolean isActive() {
        Call.State state = getCurrentState();
        return state.equals(Call.State.CONNECTED) || state.equals(Call.State.CONNECTING);
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case. Any other value, or a missing
     * key, gives false.
     */
    public boolean isTestCall() {
        if ((customParameters != null)
                && (customParameters.containsKey("testCall"))) {
            String value = customParameters.get("testCall");
            try {
                return Boolean.valueOf(value);
            } catch (Exception e) {
                // Log error and fall back to false
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The current mode is saved before switching to MODE_IN_COMMUNICATION, so releasing can
     * restore it. Releasing writes back whichever mode was saved last.
     */
    private void setAudioFocus(boolean setFocus) {
        Log.d("setAudioFocus", "setFocus = " + setFocus);
        if (audioManager != null) {
            if (setFocus) {
                /*
                 * Backup the current audio mode
                 */
                audioModeBackup = audioManager.getMode();
                /*
                 * Request audio focus
                 */
                // AudioFocusRequest exists only from Android 8.0 (API 26); older versions use the
                // stream-based request. The listener ignores focus changes, and delayed gain is
                // accepted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                        public void onAudioFocusChange(int focusChange) {
                        }
                    };
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    focusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(audioAttributes)
                                    .setOnAudioFocusChangeListener(afChangeListener)
                                    .setAcceptsDelayedFocusGain(true)
                                    .build();
                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
                /*
                 * Switch to communication audio mode
                 */
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                /*
                 * Restore previously stored audio mode
                 */
                audioManager.setMode(audioModeBackup);
                /*
                 * Release audio focus, by the request that took it from Android 8.0 on
                 */
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        }
    }

    public String getInviteSid() {
        return (invite != null) ? invite.getCallSid() : null;
    }

    public void setListener(CallEvents listener) {
        this.listener = listener;
    }

    public interface CallEvents {

        void onCallConnected(long connectTime);

        void onCallConnectFailure(DeviceEntry error);

        void onCallDisconnected();
    }
}
