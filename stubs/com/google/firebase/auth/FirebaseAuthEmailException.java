// Stand-in for the Firebase Auth failure on a mail that could not be sent.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthEmailException extends FirebaseException {

    public FirebaseAuthEmailException(String message) {
        super(message);
    }
}
