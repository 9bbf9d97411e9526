// Stand-in for a Firebase Auth provider entry of a user.
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
