// Stand-in for the Twilio Voice client: push data becomes call invites; registrations held in memory; no audio.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A call push's data: twi_message_type (twilio.voice.call or twilio.voice.cancel), twi_call_sid,
 * twi_from, twi_to; every other key is a custom parameter of the invite (see CallMessage).
 */
public class Voice {

    public enum RegistrationChannel {
        FCM
    }

    /** Access tokens by the push token they are registered with. */
    private static final Map<String, String> registrations = new HashMap<>();

    /**
     * The stand-in writes no log of its own.
     */
    public static void setLogLevel(LogLevel level) {
    }

    public static void register(Context context, String accessToken, RegistrationChannel channel,
                                String registrationToken, RegistrationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(registrationToken)) {
                listener.onError(new RegistrationException("An access token and a push token are needed"), accessToken, registrationToken);
            } else {
                synchronized (registrations) {
                    registrations.put(registrationToken, accessToken);
                }
                listener.onRegistered(accessToken, registrationToken);
            }
        });
    }

    public static void unregister(Context context, String accessToken, RegistrationChannel channel,
                                  String registrationToken, UnregistrationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(registrationToken)) {
                listener.onError(new RegistrationException("An access token and a push token are needed"), accessToken, registrationToken);
            } else {
                synchronized (registrations) {
                    registrations.remove(registrationToken);
                }
                listener.onUnregistered(accessToken, registrationToken);
            }
        });
    }

    /**
     * False when the data is not a call push.
     */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        if ("twilio.voice.call".equals(type)) {
            listener.onCallInvite(new CallInvite(new HashMap<>(data)));
            return true;
        } else if ("twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(new HashMap<>(data)));
            return true;
        }
        return false;
    }

    /**
     * The registrations made and not undone: access tokens by push token.
     */
    public static Map<String, String> getRegistrations() {
        synchronized (registrations) {
            return new HashMap<>(registrations);
        }
    }

    /**
     * Forgets the registrations, for tests.
     */
    public static void reset() {
        synchronized (registrations) {
            registrations.clear();
        }
    }
}
