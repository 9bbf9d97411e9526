// Stand-in for the Twilio Voice registration failure.
package com.twilio.voice;

public class RegistrationException extends Exception {

    public RegistrationException(String message) {
        super(message);
    }
}
