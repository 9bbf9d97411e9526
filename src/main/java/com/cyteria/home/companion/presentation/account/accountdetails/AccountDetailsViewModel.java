/*
 * Holds the user whose account the details screen shows and exposes the loaded account as
 * LiveData; posting a user through setCurrentUser triggers a fresh load through switchMap. The
 * remaining methods delegate to AuthManager, UserVerification and AnalyticsTracker, so the auth
 * user, the verification check, the reload and the sign-out all come from those shared objects.
 */
package com.cyteria.home.companion.presentation.account.accountdetails;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AccountResult;
import com.cyteria.home.companion.device.AuthUserResult;

public class AccountDetailsViewModel extends ViewModel {
    private AnalyticsTracker analytics;
    private AuthManager authRepository;
    private AccountManager userDetailsRepository;
    private UserVerification userVerification;

    private MutableLiveData<AuthUser> currentUser;
    private LiveData<AccountResult> accountResult;

    public AccountDetailsViewModel(AnalyticsTracker analytics, AuthManager authRepository,
                                   AccountManager userDetailsRepository, UserVerification userVerification) {
        this.analytics = analytics;
        this.authRepository = authRepository;
        this.userDetailsRepository = userDetailsRepository;
        this.userVerification = userVerification;
        currentUser = new MutableLiveData<>();
        // Until a user is posted, accountResult has no source and emits nothing; each new user
        // swaps in the LiveData that loadUserDetails returns for that user.
        accountResult = Transformations.switchMap(currentUser, user -> loadAccount(user));
    }

    private LiveData loadAccount(AuthUser user) {
        return userDetailsRepository.loadUserDetails(user);
    }

    public LiveData<AuthUser> getUserLiveData() {
        return authRepository.getUserLiveData();
    }

    public LiveData<AccountResult> getAccountResult() {
        return accountResult;
    }

    public boolean isGoogleUser() {
        return authRepository.isGoogleUser();
    }

    public LiveData<AuthUserResult> getVerificationResult() {
        return userVerification.checkVerification();
    }

    public void reloadUser() {
        authRepository.reloadUser();
    }

    public void logOut() {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        // The event carries only its name and is logged before signOut runs.
        builder.setName("onUserLoggedOut");
        analytics.logEvent(builder.build());

        authRepository.signOut();
    }

    public void setCurrentUser(AuthUser currentUser) {
        // postValue applies the user later on the main thread, so getCurrentUser called right
        // after this can still return the previous value or null.
        this.currentUser.postValue(currentUser);
    }

    public AuthUser getCurrentUser() {
        return currentUser.getValue();
    }
}
