/*
 * Requests a password reset from the login screen. requestReset opens the intro at sign-in,
 * follows the forgot password link, submits an email and returns the dialog that answers. A known
 * email yields a confirmation message and one reset mail carrying the reset link. An unknown email
 * yields an error title and no mail at all.
 */
package com.cyteria.home.companion.presentation.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgot password, from the login screen, against the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest extends AppTestBase {
    @Test
    public void aKnownEmailGetsTheResetMail() {
        signUp("ann@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        // The address is typed with a capital first letter, but the message expects it in lower
        // case, so the email is normalised before it is used.
        Dialog dialog = requestReset("Ann@example.com");

        assertEquals(dialog.getContext().getString(R.string.we_sent_email, "ann@example.com"), text(dialog, R.id.msg));
        FirebaseAuth.Mail mail = FirebaseAuth.getInstance().getSentMails().get(0);
        assertEquals(FirebaseAuth.Mail.RESET_PASSWORD, mail.mode);
        assertEquals("https://links.example/reset-password", mail.url);
    }

    @Test
    public void anUnknownEmailShowsTheError() {
        Dialog dialog = requestReset("bob@example.com");

        assertEquals(dialog.getContext().getString(R.string.error_occurred), text(dialog, R.id.title));
        // Nothing may be sent for an address that has no account.
        assertTrue(FirebaseAuth.getInstance().getSentMails().isEmpty());
    }

    private static Dialog requestReset(String email) {
        IntroActivity intro = intro(launch(), R.id.btnSignIn);
        intro.findViewById(R.id.tvForgotPassword).performClick();
        type(intro, R.id.etEmail, email);
        intro.findViewById(R.id.btnSend).performClick();
        // Both outcomes end in a dialog with an OK button, so the same lookup serves either test.
        return dialog(R.id.okBtn);
    }
}
