// Stand-in for the Firebase network failure; the in-memory stand-ins have no network to fail.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
