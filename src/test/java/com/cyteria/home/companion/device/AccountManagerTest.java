package com.cyteria.home.companion.device;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;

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
}
