/*
 * Keeps this device registered for incoming Twilio Voice calls over FCM, in step with the
 * signed-in user. From construction until stopObserving, it observes the auth LiveData forever. A
 * user with a token runs three steps: fetch an access token from the server, then the FCM token,
 * then Voice.register. A missing user or token unregisters with the last known tokens. voipToken
 * and fcmToken are the state shared between registering and unregistering, and each is set only
 * when its step succeeds.
 */
package com.cyteria.home.companion.invite;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.ClientRegistration;
import com.cyteria.home.companion.net.Function;
import com.cyteria.home.companion.net.ServerAPI;

public class VoipRegistrar implements Observer<AuthUser> {
    private final Context context;
    private final ServerAPI serverApi;
    public String voipToken;
    private String fcmToken;
    private final AuthManager authProvider;

    public VoipRegistrar(Context context, AuthManager authProvider, ServerAPI serverApi) {
        this.context = context;
        this.serverApi = serverApi;
        this.authProvider = authProvider;
        // observeForever has to be called on the main thread, so the constructor must run there.
        // If the LiveData already holds a user, onChanged runs at once and may start registration.
        authProvider.getUserLiveData().observeForever(this);
    }

    /**
     * Registers for the given user without the token check in onAuthUpdated; a null user does
     * nothing.
     */
    public void registerWithAuth(AuthUser user) {
        registerVoip(context, user);
    }

    // Step 1.
    private void registerVoip(Context context, AuthUser user) {
        if (user != null) {
            Log.i("Voip", "Requesting voip token");
            serverApi
                    .requestToken(new ClientRegistration(user.getUid()), user.getToken())
                    .then(new Function() {
                        @Override
                        public Object invoke(Object response) {
                            return onTokenReceived((String) response);
                        }

                        // Step 2.
                        public Object onTokenReceived(String response) {
                            // Stored before the FCM lookup so that unregisterVoip can use it
                            // later.
                            voipToken = response;
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnSuccessListener(token -> registerWithFcm(context, token));
                            return null;
                        }

                        // Step 3.
                        private void registerWithFcm(Context context, String token) {
                            fcmToken = token;
                            Log.i("Voip", "Registering with FCM");
                            // Voice.register takes the access token, with the FCM token as the
                            // registration token; the outcome only reaches the logging listener.
                            Voice.register(context, voipToken, Voice.RegistrationChannel.FCM, token, registrationListener());
                        }
                    })
                    .exceptionally(new Function() {
                        @Override
                        public Object invoke(Object arg) {
                            return onRegistrationFailed((Throwable) arg);
                        }

                        // Failures are only logged; nothing retries until the next auth change.
                        public Object onRegistrationFailed(Throwable failure) {
                            Log.e("Voip", "Failed to get voip token");
                            return null;
                        }
                    });
        }
    }

    private void unregisterVoip(Context context) {
        // Skips unregistering until both tokens are known, for example before the first successful
        // registration.
        if (voipToken != null && fcmToken != null) {
            Voice.unregister(context, voipToken,Voice.RegistrationChannel.FCM, fcmToken, unregistrationListener());
        }
    }

    /**
     * Both listeners only log the outcome.
     */
    private static RegistrationListener registrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(String accessToken, String registrationToken) {
                Log.i("onRegistered", "Registered for voip calls");
            }

            @Override
            public void onError(RegistrationException e, String accessToken, String registrationToken) {
                Log.i("onError", "RegistrationException e: " + e);
            }
        };
    }

    private UnregistrationListener unregistrationListener() {
        return new UnregistrationListener() {

            @Override
            public void onUnregistered(String accessToken, String registrationToken) {
                Log.i("onUnregistered", "onUnregistered");
            }

            @Override
            public void onError(RegistrationException e, String accessToken, String registrationToken) {
                Log.i("Unregister onError", "RegistrationException e: " + e);
            }
        };
    }

    public void stopObserving() {
        authProvider.getUserLiveData().removeObserver(this);
    }

    @Override
    public void onChanged(AuthUser authUser) {
        onAuthUpdated(authUser);
    }

    /**
     * A user without a token is treated as signed out.
     */
    public void onAuthUpdated(AuthUser user) {
        if (user != null && user.getToken() != null) {
            registerVoip(context, user);
        } else {
            unregisterVoip(context);
        }
    }
}
