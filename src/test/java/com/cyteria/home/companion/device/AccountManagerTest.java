package com.cyteria.home.companion.device;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest extends ServiceTestBase {

    @Test
    public void detailsMissingOnTheBackendAreFetchedAgain() throws InterruptedException {
        AuthUser user = signUp("gus@example.com");

        // The first fetch finds no profile (404); the profile is made before the retry 5 s later.
        LiveData<AccountResult> details = accountManager.loadUserDetails(user);
        Thread.sleep(1000);
        serverApi.updateCareGiver(user.getUid(), user.getToken(), new UserProfile.UserProfileBuilder().withName("Gus").build()).join();
        assertEquals("Gus", await(details).getAccount().getProfile().getName());
    }

    @Test
    public void aManagerReleasedWhileTheSignInIsPublishedCrashesNothing() {
        // Heard after the manager's own listener, whose reload and token fetch are still pending.
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            if (auth.getCurrentUser() != null) {
                authManager.release();
            }
        });
        await(authManager.signUp("hal@example.com", "secret1", "Hal Ek"));
        until(() -> true);
    }
}
