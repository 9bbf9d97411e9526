package com.cyteria.home.companion.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.config.RemoteConfigManager;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.presentation.auth.AuthRepository;
import com.cyteria.home.companion.session.CompanionSettings;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest extends ServiceTestBase {

    @Test
    public void signUpSendsTheVerificationMailAndStoresTheProfile() {
        AuthUser user = signUp("ann@example.com");
        UserVerification verification = new UserVerification(authManager, accountManager, new CompanionSettings(app), new RemoteConfigManager());
        assertNull(await(verification.checkVerification()).getException());
        await(new AuthRepository(accountManager).wrapResult(new Result<>(user)));

        FirebaseAuth.Mail mail = FirebaseAuth.getInstance().getSentMails().get(0);
        assertEquals(FirebaseAuth.Mail.VERIFY_EMAIL, mail.mode);
        assertEquals("https://companion.example/verify-email", mail.url);
        UserProfile profile = await(accountManager.loadUserDetails(user)).getAccount().getProfile();
        assertEquals("Ann Lee", profile.getName());
        assertEquals("ann@example.com", profile.getEmail());
    }

    @Test
    public void signInFailsWithAWrongPasswordAndWorksWithTheRightOne() {
        signUp("bob@example.com");
        await(authManager.signOut2());

        Task<AuthUser> wrong = authManager.signIn("bob@example.com", "secret2");
        until(wrong::isComplete);
        assertTrue(wrong.getException() instanceof FirebaseAuthInvalidCredentialsException);
        AuthUser user = await(authManager.signIn("bob@example.com", "secret1"));
        assertEquals("bob@example.com", user.getEmail());
        assertEquals(user.getUid(), await(authManager.getUserLiveData()).getUid());
    }

    @Test
    public void googleSignInSignsTheChosenAccountIn() {
        AuthUser user = await(authManager.signInWithGoogle(
                GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntent("cy@example.com", "Cy Young"))));

        assertEquals("cy@example.com", user.getEmail());
        assertTrue(authManager.isGoogleUser());
    }

    @Test
    public void theVerificationPopupWaitsForTheStartsRemoteConfigGives() {
        UserVerification verification = new UserVerification(authManager, accountManager, new CompanionSettings(app), new RemoteConfigManager());
        until(() -> true);

        verification.setCount(2);
        assertFalse(verification.isVerified());
        verification.resetCount();
        assertEquals(3, verification.getCount());
        assertTrue(verification.isVerified());
    }
}
