/*
 * Covers the change password form reached from account details. changePassword signs a user up,
 * opens the form and submits it with the given current password and a fixed new one. Each test
 * then checks one outcome. A correct current password leads to a success dialog and a working
 * sign-in with the new password, a wrong one leads to an error dialog, and a user signed in with
 * Google sees no password row at all.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.account.accountdetails.AccountDetailsFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditPasswordFragmentTest extends AppTestBase {
    @Test
    public void theNewPasswordWorksAtTheNextLogIn() {
        MainActivity main = changePassword("secret1");
        Dialog success = dialog(R.id.okBtn);
        assertEquals(main.getString(R.string.password_updated_successfully), text(success, R.id.msg));
        success.findViewById(R.id.okBtn).performClick();
        // After OK the form is gone and the details screen is the top fragment again.
        assertTrue(main.fetchTopFragment() instanceof AccountDetailsFragment);

        // Signing out first makes the next sign-in a real test of the new password rather than of
        // the session that is still open.
        FirebaseAuth.getInstance().signOut();
        Task<AuthResult> logIn = FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret2");
        // The sign-in task completes asynchronously, so it is polled before its success is read.
        until(logIn::isComplete);
        assertTrue(logIn.isSuccessful());
    }

    @Test
    public void aWrongCurrentPasswordShowsItsError() {
        // The argument differs from the sign-up password, so the change must be refused.
        MainActivity main = changePassword("secret3");
        assertEquals(main.getString(R.string.error), text(dialog(R.id.okBtn), R.id.title));
    }

    @Test
    public void googleAccountsHaveNoPasswordRow() {
        // The ID token from the Google sign-in result is turned into a Firebase credential, with
        // no access token passed.
        Task<AuthResult> signIn = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntent("cy@example.com", "Cy Young")).getResult().getIdToken(), null));
        until(signIn::isComplete);
        saveProfile("Cy Young");
        MainActivity main = openFromMore(R.id.layoutAccountDetails);
        // The row must be GONE rather than just disabled, so it takes no space for an account
        // without a password.
        assertEquals(View.GONE, main.findViewById(R.id.layoutPassword).getVisibility());
    }

    private static MainActivity changePassword(String currentPassword) {
        signUp("ann@example.com", "secret1");
        saveProfile("Ann Lee");
        MainActivity main = openFromMore(R.id.layoutAccountDetails);
        // The tap waits for the password row to be enabled.
        until(() -> main.findViewById(R.id.layoutPassword).isEnabled());
        main.findViewById(R.id.layoutPassword).performClick();
        type(main, R.id.etCurrentPassword, currentPassword);
        type(main, R.id.etPassword, "secret2");
        type(main, R.id.etRepeatedPassword, "secret2");
        main.findViewById(R.id.btnSave).performClick();
        return main;
    }
}
