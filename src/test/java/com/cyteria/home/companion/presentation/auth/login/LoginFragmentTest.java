/*
 * Drives the login form in the intro activity: a successful email and password log-in, field
 * validation, the message for each kind of auth failure, and Google sign-in, first cancelled and
 * then completed. logIn fills the form and submits it. failure runs logIn, checks that the form is
 * still shown behind the error dialog, closes the dialog and returns its message, so one intro can
 * serve several failing attempts in a row.
 */
package com.cyteria.home.companion.presentation.auth.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Log in from the intro, with email and password or Google, against the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends AppTestBase {
    @Test
    public void logInOpensTheMainScreen() {
        signUp("ann@example.com", "secret1");
        // Sign-up leaves the user signed in; signing out makes launch show the intro.
        FirebaseAuth.getInstance().signOut();
        MainActivity main = launch();
        IntroActivity intro = intro(main, R.id.btnSignIn);
        logIn(intro, "ann@example.com", "secret1");

        // The intro finishes itself once the user is logged in, and finishIntro then hands control
        // back to the main activity.
        until(intro::isFinishing);
        finishIntro(main, intro);
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
    }

    @Test
    public void theFormShowsItsErrors() {
        IntroActivity intro = intro(launch(), R.id.btnSignIn);
        // An email without a dot in its domain and a three-letter password are each reported on
        // their own field.
        logIn(intro, "ann@example", "abc");

        assertEquals(intro.getString(R.string.invalid_email_error_text), error(intro, R.id.inputLayoutEmail));
        assertEquals(intro.getString(R.string.password_short_error_text), error(intro, R.id.inputLayoutPassword));
    }

    @Test
    public void eachFailureShowsItsMessage() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        signUp("dan@example.com", "secret1");
        auth.signOut();
        signUp("ann@example.com", "secret1");
        auth.signOut();
        // Two accounts are made so that the disabled one and the wrong-password one are different
        // users; each signUp signs in, hence the sign-outs.
        auth.disableUser("dan@example.com");
        IntroActivity intro = intro(launch(), R.id.btnSignIn);

        assertEquals(intro.getString(R.string.invalid_email_or_password), failure(intro, "ann@example.com", "secret2"));
        assertEquals(intro.getString(R.string.user_not_found_error_text), failure(intro, "bob@example.com", "secret1"));
        // A disabled account shows the same message as an unknown one.
        assertEquals(intro.getString(R.string.user_not_found_error_text), failure(intro, "dan@example.com", "secret1"));
        auth.setOffline(true);
        // Offline, the raw error text is shown rather than a string resource.
        assertEquals("The network can't be reached", failure(intro, "ann@example.com", "secret1"));
        // None of the four attempts may leave anyone signed in.
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void googleSignInSignsTheChosenAccountInAndBackingOutChangesNothing() {
        MainActivity main = launch();
        IntroActivity intro = intro(main, R.id.btnSignIn);
        intro.findViewById(R.id.btnSignInWithGoogle).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(intro).getNextStartedActivityForResult();
        // Masking keeps the low 16 bits, which is where the request code sits when a fragment
        // starts an activity for a result.
        assertEquals(200, picker.requestCode & 0xffff);

        // A cancelled picker must leave the form shown and the intro open.
        shadowOf(intro).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        until(() -> true);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.signInView).getVisibility());
        assertFalse(intro.isFinishing());

        intro.findViewById(R.id.btnSignInWithGoogle).performClick();
        picker = shadowOf(intro).getNextStartedActivityForResult();
        shadowOf(intro).receiveResult(picker.intent, Activity.RESULT_OK, GoogleSignIn.resultIntent("cy@example.com", "Cy Young"));
        until(intro::isFinishing);
        // The signed-in user must come from the Google provider.
        assertEquals(GoogleAuthProvider.PROVIDER_ID, FirebaseAuth.getInstance().getCurrentUser().getProviderId());
        finishIntro(main, intro);
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
    }

    private static void logIn(Activity intro, String email, String password) {
        type(intro, R.id.etEmail, email);
        type(intro, R.id.etPassword, password);
        intro.findViewById(R.id.btnSignIn).performClick();
    }

    /** The error dialog's message, closed again, after the form is back. */
    private static String failure(Activity intro, String email, String password) {
        logIn(intro, email, password);
        Dialog dialog = dialog(R.id.okBtn);
        // This is checked while the error dialog is still open: a failure must not hide the form.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.signInView).getVisibility());
        dialog.findViewById(R.id.okBtn).performClick();
        // The dialog's views can still be read after OK has closed it.
        return text(dialog, R.id.msg);
    }
}
