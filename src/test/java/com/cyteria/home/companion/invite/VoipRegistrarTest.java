/*
 * A VoipRegistrar is created before sign-in so it hears the auth changes, and the test then checks
 * the call-registration table that Voice keeps. Signing in must add an entry keyed by the
 * messaging push token, and signing out must empty the table again.
 */
package com.cyteria.home.companion.invite;

import static org.junit.Assert.assertEquals;

import com.cyteria.home.companion.ServiceTestBase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.twilio.voice.Voice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoipRegistrarTest extends ServiceTestBase {

    @Test
    public void signingInRegistersForCallsWithTheBackendsAccessToken() {
        // Created before sign-up so that it sees the sign-in.
        VoipRegistrar registrar = new VoipRegistrar(app, authManager, serverApi);
        signUp("olga@example.com");

        until(() -> !Voice.getRegistrations().isEmpty());
        String pushToken = await(FirebaseMessaging.getInstance().getToken());
        // The registration is keyed by the push token, and its value must be the access token the
        // registrar keeps in voipToken.
        assertEquals(registrar.voipToken, Voice.getRegistrations().get(pushToken));
    }

    @Test
    public void signingOutUnregisters() {
        // The instance is not kept; only its response to the sign-in and sign-out is checked.
        new VoipRegistrar(app, authManager, serverApi);
        signUp("olga@example.com");
        until(() -> !Voice.getRegistrations().isEmpty());

        await(authManager.signOut());
        // Unregistering is asynchronous, so the empty table is polled for.
        until(() -> Voice.getRegistrations().isEmpty());
    }
}
