// Stand-in for the Google Sign-In client: its sign-in Intent opens no picker.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /**
     * Nothing answers this Intent here: a test returns GoogleSignIn.resultIntent as its result.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * The stand-in keeps no Google session, so there is nothing to end.
     */
    public Task<Void> signOut() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> null);
    }
}
