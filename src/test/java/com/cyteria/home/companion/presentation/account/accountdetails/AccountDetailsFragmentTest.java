/*
 * Drives the account details screen opened from the More tab. Each test signs a user up, reaches
 * the screen through open() or openFromMore, and then acts on it: log out, the email verification
 * banner, and the case where the backend is down. The tests check views, the mails recorded by
 * FirebaseAuth and the signed-in user, polling with until for values that load asynchronously. The
 * verification banner is judged by its layout height: non-zero while the email is unverified, zero
 * once it is verified.
 */
package com.cyteria.home.companion.presentation.account.accountdetails;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import standin.BackendStandIn;

/** The account details from the menu, against the backend and Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsFragmentTest extends AppTestBase {
    @Test
    public void theProfileShowsAndLogOutReturnsToTheIntro() {
        MainActivity main = open();
        // The name comes from the saved profile, which loads after the screen opens, so it is
        // awaited rather than read at once.
        until(() -> "Ann Lee".equals(text(main, R.id.tvFullName)));
        assertEquals("ann@example.com", text(main, R.id.tvEmail));

        // Log out asks for confirmation first; tapping OK in that dialog is what signs the user
        // out.
        main.findViewById(R.id.layoutLogOut).performClick();
        dialog(R.id.btnOk).findViewById(R.id.btnOk).performClick();
        until(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        intro(main); // MainActivity starts the intro again
    }

    @Test
    public void anUnverifiedEmailGetsItsVerificationMail() {
        MainActivity main = open();
        // The screen has loaded the account.
        until(() -> "ann@example.com".equals(text(main, R.id.tvEmail)));
        View banner = main.findViewById(R.id.emailVerificationIndication);
        // A fresh sign-up is unverified, so the banner must open, which shows as a non-zero height
        // rather than as a visibility change.
        until(() -> banner.getLayoutParams().height != 0);

        banner.performClick();
        dialog(R.id.send).findViewById(R.id.send).performClick();
        Dialog sent = dialog(R.id.sentMsg);
        assertEquals(main.getString(R.string.msg_account_verification, "ann@example.com"), text(sent, R.id.sentMsg));
        FirebaseAuth.Mail mail = FirebaseAuth.getInstance().getSentMails().get(0);
        assertEquals(FirebaseAuth.Mail.VERIFY_EMAIL, mail.mode);

        // Following the mail's link with mail.follow marks the email verified, so once OK closes
        // the sent dialog the banner must collapse to zero height.
        mail.follow(null);
        sent.findViewById(R.id.ok).performClick();
        until(() -> banner.getLayoutParams().height == 0);

        // A new email, not verified yet: the banner comes back as wide as the screen.
        FirebaseAuth.getInstance().getCurrentUser().updateEmail("ann2@example.com");
        ((CyteriaHomeCompanionApplication) main.getApplication()).getAuthManager().reloadUser();
        // updateEmail leaves the new address unverified, and reloadUser brings that state to the
        // screen, so the banner must open again.
        until(() -> banner.getLayoutParams().height != 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        // Its mail followed in a browser, Send again from the banner still shown finds it verified.
        banner.performClick();
        dialog(R.id.send).findViewById(R.id.send).performClick();
        dialog(R.id.sentMsg).findViewById(R.id.ok).performClick();
        // Index 1 is the mail from the Send just above, the second one recorded in this test.
        FirebaseAuth.getInstance().getSentMails().get(1).follow(null);
        banner.performClick();
        dialog(R.id.send).findViewById(R.id.send).performClick();
        // No sent dialog is awaited this time; the only check is that the banner closes.
        until(() -> banner.getLayoutParams().height == 0);
        idle();
    }

    @Test
    public void theVerificationMailIsSentWhenTheProfileCouldNotLoad() throws Exception {
        signUp("bo@example.com", "secret1");
        // The port is read before the stop so that finally can start the backend again at the same
        // place.
        int port = URI.create(backend.getBaseUrl()).getPort();
        // No backend: the account can't load, the verification mail still goes.
        backend.stop();
        try {
            MainActivity main = openFromMore(R.id.layoutAccountDetails);
            // With the backend down, opening the screen must show the connection error dialog.
            assertEquals(string(R.string.connection_error), text(dialog(R.id.msg), R.id.msg));
            View banner = main.findViewById(R.id.emailVerificationIndication);
            // The banner still opens although the account could not load.
            until(() -> banner.getLayoutParams().height != 0);
            banner.performClick();
            dialog(R.id.send).findViewById(R.id.send).performClick();
            assertEquals(main.getString(R.string.msg_account_verification, "bo@example.com"), text(dialog(R.id.sentMsg), R.id.sentMsg));
        } finally {
            // Runs even when a check fails: it restarts the backend on its old port and reassigns
            // the shared backend field for the tests that follow.
            backend = BackendStandIn.start(port);
        }
    }

    /**
     * Shared setup for the tests: a signed-up user with a saved profile, left on the account
     * details screen.
     */
    private static MainActivity open() {
        signUp("ann@example.com", "secret1");
        saveProfile("Ann Lee");
        return openFromMore(R.id.layoutAccountDetails);
    }
}
