/*
 * Decides whether to send a verification email and tracks how many app starts passed without the
 * verification popup. checkVerification reloads the user through AuthManager and posts the result
 * into a LiveData. It then switchMaps that either to AccountManager's verifyEmail result or to a
 * ready AuthUserResult holding UserIsAlreadyVerifiedException. The count methods read and write
 * CompanionSettings and compare against a remote config number.
 */
package com.cyteria.home.companion.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.config.RemoteConfigManager;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AuthUserResult;
import com.cyteria.home.companion.session.CompanionSettings;

public class UserVerification {

    private AuthManager authManager;
    private AccountManager verificationRepository;
    private CompanionSettings attemptStore;
    private final RemoteConfigManager configProvider;


    public UserVerification(AuthManager authManager, AccountManager verificationRepository, CompanionSettings attemptStorage, RemoteConfigManager configProvider){
        this.authManager = authManager;
        this.verificationRepository = verificationRepository;
        this.attemptStore = attemptStorage;
        this.configProvider = configProvider;
    }

    public class UserIsAlreadyVerifiedException extends Exception {

    }

    /**
     * First reload the user and then check verification
     */
    public LiveData<AuthUserResult> checkVerification(){
        MutableLiveData<AuthUser> authUserLiveData = new MutableLiveData<>();

        this.authManager
                .reloadUser()
                .addOnCompleteListener(task -> {
                    postResult(authUserLiveData, task);
                });

        // switchMap calls verifyUser only after a value has been posted and while the returned
        // LiveData is observed.
        return Transformations.switchMap(authUserLiveData, this::verifyUser);
    }

    /**
     * A failed reload posts null, which verifyUser treats like a verified user. reloadUser can
     * also succeed with null when no AuthUser had been published yet.
     */
    private static void postResult(MutableLiveData<AuthUser> authUserLiveData, Task<AuthUser> task) {
        if(task.getException() == null){
            authUserLiveData.postValue(task.getResult());
        } else {
            authUserLiveData.postValue(null);
        }
    }

    /**
     * Only an existing, unverified user gets a verification email. A null or already verified user
     * gets an AuthUserResult holding UserIsAlreadyVerifiedException.
     */
    private LiveData verifyUser(AuthUser authUser){
        if(authUser != null && !authUser.isVerified()){
            return verificationRepository.verifyEmail(authUser);
        } else {
            MutableLiveData<AuthUserResult> exceptionLiveData = new MutableLiveData<>();
            exceptionLiveData.postValue(new AuthUserResult(
                    new UserIsAlreadyVerifiedException()
            ));

            return exceptionLiveData;
        }
    }

    public boolean isVerified() {
        // Example: with a config number of 3, a count of 2 gives false, and a count of 3 or more
        // gives true.
        return attemptStore.getAppStartWithoutVerifyPopup() >= configProvider.getVerifyPopupNumber();
    }

    public int getCount(){
        return attemptStore.getAppStartWithoutVerifyPopup();
    }

    public void setCount(int value) {
        attemptStore.setAppStartWithoutVerifyPopup(value);
    }

    public void resetCount() {
        long number = configProvider.getVerifyPopupNumber(); //The number of times we don't show verification panel
        // Sets the count to the config number, so isVerified returns true right after. The long
        // value is narrowed to int.
        attemptStore.setAppStartWithoutVerifyPopup((int)number);
    }

}
