package com.cyteria.home.companion.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest extends ServiceTestBase {

    @Test
    public void passwordResetSendsTheResetMail() {
        signUp("eve@example.com");

        assertNull(await(accountManager.sendPasswordReset("eve@example.com")).getException());
        FirebaseAuth.Mail mail = FirebaseAuth.getInstance().getSentMails().get(0);
        assertEquals(FirebaseAuth.Mail.RESET_PASSWORD, mail.mode);
        assertEquals("https://companion.example/reset-password", mail.url);
    }

    @Test
    public void nameEmailAndPasswordChangesReachFirebaseAndTheBackend() {
        AuthUser user = signUp("fay@example.com");

        await(authManager.updateDisplayName("Fay Ray"));
        await(accountManager.updateUserDetails(user, new UserProfile.UserProfileBuilder().withName("Fay Ray").build()));
        assertNull(await(accountManager.updateEmail2(user, "fay.ray@example.com")).getError());
        assertNull(await(accountManager.updatePassword2(user, "secret2")).getException());

        UserProfile profile = await(accountManager.loadUserDetails(user),
                r -> "fay.ray@example.com".equals(r.getAccount().getProfile().getEmail())).getAccount().getProfile();
        assertEquals("Fay Ray", profile.getName());
        List<FirebaseAuth.Mail> mails = FirebaseAuth.getInstance().getSentMails();
        assertEquals("fay.ray@example.com", mails.get(mails.size() - 1).email);
        await(authManager.signOut2());
        assertEquals("Fay Ray", await(authManager.signIn("fay.ray@example.com", "secret2")).getUser().getDisplayName());
    }

    @Test
    public void detailsMissingOnTheBackendAreFetchedAgain() throws InterruptedException {
        AuthUser user = signUp("gus@example.com");

        // The first fetch finds no profile (404); the profile is made before the retry 5 s later.
        LiveData<AccountResult> details = accountManager.loadUserDetails(user);
        Thread.sleep(1000);
        serverApi.updateCareGiver(user.getUid(), user.getToken(), new UserProfile.UserProfileBuilder().withName("Gus").build()).join();
        assertEquals("Gus", await(details).getAccount().getProfile().getName());
    }
}
