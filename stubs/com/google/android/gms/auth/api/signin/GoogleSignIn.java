// Stand-in for Google Sign-In: no account picker; the sign-in result Intent carries the chosen account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import standin.UnsignedJwt;

public class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    private static final String EXTRA_ID_TOKEN = "idToken";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * A result with no account means the user backed out: the task fails as cancelled.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }

    /**
     * The Intent the account picker returns when the user picks the Google account with this
     * email and name. Its ID token is an unsigned JWT carrying both.
     */
    public static Intent resultIntent(String email, String name) {
        String claims;
        try {
            claims = new JSONObject().put("email", email).put("name", name).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new Intent().putExtra(EXTRA_ID_TOKEN, UnsignedJwt.of(claims));
    }
}
