/*
 * Renames the user from account details. The edit form opens pre-filled and is saved with a name
 * padded by spaces. The trimmed result must then show in the auth display name, in the backend
 * profile and, after the success dialog closes, on the details screen.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.account.accountdetails.AccountDetailsFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditFullNameFragmentTest extends AppTestBase {
    @Test
    public void theNewNameReachesTheAccountAndTheProfile() {
        signUp("ann@example.com", "secret1");
        saveProfile("Ann Lee");
        MainActivity main = openFromMore(R.id.layoutAccountDetails);
        until(() -> "Ann Lee".equals(text(main, R.id.tvFullName)));
        main.findViewById(R.id.layoutFullName).performClick();
        assertEquals("Ann Lee", text(main, R.id.etFullName));
        // The spaces around the name are typed on purpose, and every later check expects them
        // trimmed.
        type(main, R.id.etFullName, " Ann Smith ");
        main.findViewById(R.id.btnSave).performClick();

        Dialog success = dialog(R.id.okBtn);
        assertEquals(main.getString(R.string.name_updated_successfully), text(success, R.id.msg));
        assertEquals("Ann Smith", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Ann Smith", profile().getName());
        success.findViewById(R.id.okBtn).performClick();
        // The details fragment is taken from the top of the stack again after OK, because the new
        // name must appear in that fragment's own view once it has reloaded.
        AccountDetailsFragment details = (AccountDetailsFragment) main.fetchTopFragment();
        until(() -> "Ann Smith".equals(text(details.getView(), R.id.tvFullName)));
    }
}
