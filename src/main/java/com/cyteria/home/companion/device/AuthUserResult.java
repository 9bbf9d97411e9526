/*
 * Holds either credentials or an exception for an auth action; each constructor sets just one,
 * leaving the other null.
 */
package com.cyteria.home.companion.device;

import com.cyteria.home.companion.auth.AuthUser;

public class AuthUserResult {

    private AuthUser credentials;
    private Exception exception;

    public AuthUserResult(AuthUser credentials) {
        this.credentials = credentials;
    }

    public AuthUserResult(Exception exception) {
        this.exception = exception;
    }

    public AuthUser getCredentials() {
        return credentials;
    }

    public Exception getException() {
        return exception;
    }
}
