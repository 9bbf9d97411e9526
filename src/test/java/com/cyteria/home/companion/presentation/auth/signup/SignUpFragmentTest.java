/*
 * Runs the sign-up form in the intro activity. fill always types the same full name, then the
 * given email, password and repeated password, and taps sign up. The success test follows one
 * sign-up to its effects: a verification mail with its link, a backend profile holding the name,
 * the email and the device push token, and the main screen after OK. The other tests check the
 * field errors and an email that is already in use.
 */
package com.cyteria.home.companion.presentation.auth.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign up from the intro, against the Firebase and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest extends AppTestBase {
    @Test
    public void signUpSendsTheMailStoresTheProfileAndOpensTheMainScreen() {
        MainActivity main = launch();
        IntroActivity intro = intro(main, R.id.btnSignUp);
        fill(intro, "ann@example.com", "secret1", "secret1");

        Dialog success = dialog(R.id.sentMsg);
        // The sent dialog shows the bare address alone, with no text around it.
        assertEquals("ann@example.com", text(success, R.id.sentMsg));
        FirebaseAuth.Mail mail = FirebaseAuth.getInstance().getSentMails().get(0);
        assertEquals(FirebaseAuth.Mail.VERIFY_EMAIL, mail.mode);
        assertEquals("ann@example.com", mail.email);
        assertEquals("https://links.example/verify-email", mail.url);
        // The push token arrives asynchronously, and the stored profile must hold the same value.
        Task<String> pushToken = FirebaseMessaging.getInstance().getToken();
        until(pushToken::isComplete);
        UserProfile profile = profile();
        assertEquals("Ann Lee", profile.getName());
        assertEquals("ann@example.com", profile.getEmail());
        assertEquals(pushToken.getResult(), profile.pushToken);

        success.findViewById(R.id.ok).performClick();
        finishIntro(main, intro);
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
    }

    @Test
    public void theFormShowsItsErrors() {
        IntroActivity intro = intro(launch(), R.id.btnSignUp);
        // Three faults at once: a bad email, a short password and a repeat that differs by one
        // letter, each reported on its own field.
        fill(intro, "ann@example", "abc", "abd");

        assertEquals(intro.getString(R.string.invalid_email_error_text), error(intro, R.id.inputLayoutEmail));
        assertEquals(intro.getString(R.string.password_short_error_text), error(intro, R.id.inputLayoutPassword));
        assertEquals(intro.getString(R.string.password_mismatch_error), error(intro, R.id.inputLayoutRepeatPassword));
        // Invalid input must not create or sign in any user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aUsedEmailShowsItsError() {
        signUp("ann@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        IntroActivity intro = intro(launch(), R.id.btnSignUp);
        // The address was already taken by the first signUp, so this attempt must fail with the
        // used-email message.
        fill(intro, "ann@example.com", "secret2", "secret2");

        assertEquals(intro.getString(R.string.email_already_used_error_text), text(dialog(R.id.okBtn), R.id.msg));
    }

    private static void fill(Activity intro, String email, String password, String repeat) {
        type(intro, R.id.etFullName, "Ann Lee");
        type(intro, R.id.etEmail, email);
        type(intro, R.id.etPassword, password);
        type(intro, R.id.etRepeatPassword, repeat);
        intro.findViewById(R.id.sign_up_btn).performClick();
    }
}
