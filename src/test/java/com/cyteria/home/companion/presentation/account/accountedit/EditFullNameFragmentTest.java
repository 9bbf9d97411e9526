package com.cyteria.home.companion.presentation.account.accountedit;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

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
        MainActivity main = openMenu();
        main.findViewById(R.id.layoutAccountDetails).performClick();
        TextView name = main.findViewById(R.id.tvFullName);
        until(() -> "Ann Lee".equals(name.getText().toString()));
        main.findViewById(R.id.layoutFullName).performClick();
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.etFullName)).getText().toString());
        type(main, R.id.etFullName, " Ann Smith ");
        main.findViewById(R.id.btnSave).performClick();

        Dialog success = dialog(R.id.okBtn);
        assertEquals(main.getString(R.string.name_updated_successfully), text(success, R.id.msg));
        assertEquals("Ann Smith", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Ann Smith", profile().getName());
        success.findViewById(R.id.okBtn).performClick();
        AccountDetailsFragment details = (AccountDetailsFragment) main.fetchTopFragment();
        until(() -> "Ann Smith".equals(((TextView) details.getView().findViewById(R.id.tvFullName)).getText().toString()));
    }
}
