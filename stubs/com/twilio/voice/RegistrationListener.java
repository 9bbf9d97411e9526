// Stand-in for the Twilio Voice registration callback.
package com.twilio.voice;

public interface RegistrationListener {

    void onRegistered(String accessToken, String registrationToken);

    void onError(RegistrationException error, String accessToken, String registrationToken);
}
