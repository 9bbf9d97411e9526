// Stand-in for the Firebase network failure; the Auth stand-in raises it while set offline.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
