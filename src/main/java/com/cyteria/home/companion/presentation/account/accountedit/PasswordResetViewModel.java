package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.net.PairedDevicesResponse;

/**
 * Calls authService.updateDisplayName with the email, then on success stores a profile whose name
 * is that email.
 */
public class PasswordResetViewModel extends ViewModel {

    private AccountManager repository;
    private AuthManager authService;
    private MutableLiveData<AuthUser> currentUser;
    private MutableLiveData<String> emailRequest;
    private LiveData<Result<PairedDevicesResponse>> resultLiveData;

    public PasswordResetViewModel(AccountManager repository, AuthManager authService) {
        this.repository = repository;
        this.authService = authService;
        this.currentUser = new MutableLiveData<>();
        this.emailRequest = new MutableLiveData<>();
        // switchMap keeps only the latest email's result, and nothing runs until getResult is
        // observed.
        this.resultLiveData = Transformations.switchMap(emailRequest, this::resetPassword);
    }

    private LiveData resetPassword(String email) {
        return Transformations.switchMap(sendResetEmail(email), result -> handleResetResult(email, result));
    }

    private LiveData<ResetResult> sendResetEmail(String email) {
        MutableLiveData<ResetResult> data = new MutableLiveData<>();
        // The task outcome becomes a ResetResult whose null error means success.
        authService.updateDisplayName(email).addOnCompleteListener(task -> PasswordResetViewModel.this.onSendComplete(data, task));
        return data;
    }

    private void onSendComplete(MutableLiveData<ResetResult> data, Task task) {
        if (task.isSuccessful()) {
            data.postValue(new ResetResult(null));
        } else {
            data.postValue(new ResetResult(task.getException()));
        }
    }

    private LiveData handleResetResult(String email, ResetResult result) {
        if (result.getError() == null) {
            UserProfile user = new UserProfile.UserProfileBuilder().withName(email).build();
            user.setName(email);
            // setCurrentUser posts its value, so a user set just before this runs may not be
            // visible yet; null if never set.
            return repository.updateUserDetails(currentUser.getValue(), user);
        } else {
            MutableLiveData<Result<PairedDevicesResponse>> liveData = new MutableLiveData<>();
            // A failure is wrapped in a Result so both paths emit the same type.
            liveData.postValue(new Result<>(result.getError()));
            return liveData;
        }
    }

    public LiveData<Result<PairedDevicesResponse>> getResult() {
        return resultLiveData;
    }

    public void requestReset(String email) {
        // Several emails posted before the main thread runs collapse into the last one.
        emailRequest.postValue(email);
    }

    public void setCurrentUser(AuthUser user) {
        this.currentUser.postValue(user);
    }

    private class ResetResult {
        private Exception error;

        public ResetResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }

}
