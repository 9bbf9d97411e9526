/*
 * Signs up one account, then launches signed in four times and checks after each start whether an
 * EmailUnverifiedDialog is showing: it must not be for starts 1 to 3, and must be for start 4.
 * Tapping Send must show a dialog with the sentMsg text for that address, and the FirebaseAuth
 * object must record one sent mail to it.
 */
package com.cyteria.home.companion.presentation;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.auth.EmailUnverifiedDialog;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's email verification popup, counted against remote config's remote_verify_popup_number (3). */
@RunWith(RobolectricTestRunner.class)
public class VerificationPopupTest extends AppTestBase {
    @Test
    public void thePopupShowsAfterThreeStartsWithoutItAndSendsTheMail() {
        signUp("ann@example.com", "secret1");
        // All four starts use the same account, so the count of starts must carry over from one
        // launch to the next.
        for (int start = 1; start <= 4; start++) {
            launchSignedIn();
            Dialog latest = ShadowDialog.getLatestDialog();
            assertEquals("start " + start, start == 4, latest instanceof EmailUnverifiedDialog && latest.isShowing());
        }

        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        Dialog sent = dialog(R.id.sentMsg);
        assertEquals(sent.getContext().getString(R.string.msg_account_verification, "ann@example.com"), text(sent, R.id.sentMsg));
        // The first recorded mail must go to the signed-in address.
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getSentMails().get(0).email);
    }
}
