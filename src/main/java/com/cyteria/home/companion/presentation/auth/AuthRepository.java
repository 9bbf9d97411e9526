/*
 * Turns a login result into a LiveData that, on success, first uploads a user profile and then
 * re-emits the original result. For a successful result, the Firebase Cloud Messaging token
 * request starts at once. When the token arrives, switchMap builds a UserProfile from the current
 * Firebase user's name and email plus that token, and sends it through AccountManager. A map step
 * then swaps the upload's answer back for the login result. A failed login result is posted
 * straight back and skips the token and profile steps.
 */
package com.cyteria.home.companion.presentation.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.net.PairedDevicesResponse;

public class AuthRepository {
    private AccountManager repository;

    public AuthRepository(AccountManager repository) {
        this.repository = repository;
    }

    /**
     * On success the caller sees nothing until the profile update emits. The update's outcome is
     * then dropped, so a successful login whose upload fails still comes back as the same
     * successful Result. loginResult is only returned on the failure branch.
     */
    public LiveData<Result<AuthUser>> wrapResult(Result<AuthUser> result) {
        MutableLiveData<Result<AuthUser>> loginResult = new MutableLiveData<>();
        if (result.isSuccess()) {
            return Transformations.map(sendProfile(result.getValue()), register -> passThrough(result, register));
        } else {
            loginResult.postValue(result);
        }
        return loginResult;
    }

    /**
     * Ignores the second argument; the map in wrapResult uses it only to wait for the profile
     * update before re-emitting the login result.
     */
    private static Result passThrough(Result result, Result register) {
        return result;
    }

    private LiveData<Result<PairedDevicesResponse>> sendProfile(AuthUser user) {
        //get fcm token
        LiveData<String> tokenTask = fetchFcmToken();
        // The token fetch is already running here. switchMap only calls buildAndSend once a token
        // value, or null on failure, is posted and the returned LiveData is observed.
        return Transformations.switchMap(tokenTask, token -> buildAndSend(user, token));
    }

    private LiveData buildAndSend(AuthUser user, String token) {
        UserProfile.UserProfileBuilder profileBuilder = new UserProfile.UserProfileBuilder();
        profileBuilder.withName(currentUserName()).withEmail(currentUserEmail());
        // A null token comes from a failed fetch; the profile is still sent, just without push
        // token fields. A present token fills both the push and the dashboard push fields with the
        // same value.
        if (token != null) {
            profileBuilder.withPushToken(token).withDashboardPushToken(token);
        }
        return repository.updateUserDetails(user, profileBuilder.build());
    }

    private LiveData<String> fetchFcmToken() {
        MutableLiveData<String> tokenResult = new MutableLiveData<>();
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> postTokenResult(tokenResult, task));
        return tokenResult;
    }

    /**
     * Failure posts null instead of posting nothing, so the switchMap in sendProfile still fires
     * and the login chain still completes.
     */
    private static void postTokenResult(MutableLiveData<String> tokenResult, Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            tokenResult.postValue(token);
        } else {
            tokenResult.postValue(null);
        }
    }

    /**
     * Returns "" when no Firebase user is signed in; a signed-in user without a display name
     * yields whatever getDisplayName returns.
     */
    private String currentUserName() {
        String display = "";
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            display = user.getDisplayName();
        }
        return display;
    }

    /**
     * Same rule as currentUserName: "" when no user is signed in, otherwise the user's email as
     * Firebase reports it.
     */
    private String currentUserEmail() {
        String email = "";
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            email = user.getEmail();
        }
        return email;
    }


}
