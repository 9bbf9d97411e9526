// Stand-in for the Firebase Auth sign-in result: the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
