// Stand-in for the Twilio Voice unregistration callback.
package com.twilio.voice;

public interface UnregistrationListener {

    void onUnregistered(String accessToken, String registrationToken);

    void onError(RegistrationException error, String accessToken, String registrationToken);
}
