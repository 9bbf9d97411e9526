/*
 * Changes the signed-in user's email from the account details screen and checks where the new
 * address lands: the auth user, the last mail sent and the backend profile, whose uid must stay
 * the sign-up uid. Closing the success dialog must then sign the user out and bring the intro
 * back.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditEmailFragmentTest extends AppTestBase {
    @Test
    public void theNewEmailIsVerifiedAndTheUserSignedOut() {
        String uid = signUp("ann@example.com", "secret1");
        saveProfile("Ann Lee");
        MainActivity main = openFromMore(R.id.layoutAccountDetails);
        // The tap waits for the email row to be enabled, which happens only after the account has
        // loaded.
        until(() -> main.findViewById(R.id.layoutEmail).isEnabled());
        main.findViewById(R.id.layoutEmail).performClick();
        type(main, R.id.etEmail, "ann.lee@example.com");
        // The repeated email differs from the first only in letter case, yet it must still be
        // accepted.
        type(main, R.id.etRepeatedEmail, "Ann.Lee@example.com");
        type(main, R.id.etCurrentPassword, "secret1");
        main.findViewById(R.id.btnSave).performClick();

        Dialog success = dialog(R.id.okBtn);
        assertEquals(main.getString(R.string.verification_sent_msg), text(success, R.id.msg));
        assertEquals("ann.lee@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        List<FirebaseAuth.Mail> mails = FirebaseAuth.getInstance().getSentMails();
        assertEquals("ann.lee@example.com", mails.get(mails.size() - 1).email);
        assertEquals("ann.lee@example.com", profile().getEmail());
        // The profile keeps the uid that sign-up returned; only its email changes.
        assertEquals(uid, profile().getUid());

        success.findViewById(R.id.okBtn).performClick();
        // Closing the dialog ends the session, and the null user is awaited before the intro is
        // checked.
        until(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        intro(main); // MainActivity starts the intro again
    }
}
