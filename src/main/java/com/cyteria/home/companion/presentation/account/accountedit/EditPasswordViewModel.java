/*
 * Changes the password in two chained asynchronous steps: a request posted by edit flows through a
 * switchMap to onEditRequest. There the auth service reauthenticates the signed-in user with the
 * current password. handleReauth then either asks the repository to set the new password or emits
 * the reauthentication error. Both steps read the user from the auth service's user LiveData, so a
 * signed-in user must be present when a request runs, and getResult must be observed for anything
 * to run.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AuthUserResult;

/**
 * Backs EditPasswordFragment: reauthenticates with the current password, then updates to the new
 * one, reporting either outcome as an AuthUserResult.
 */
public class EditPasswordViewModel extends ViewModel {

    private AnalyticsTracker analytics;
    private AccountManager repository;
    private AuthManager authService;
    private MutableLiveData<EditRequest> editRequest;
    /**
     * Changes only when a request's chain emits, and only the latest request's chain is followed.
     */
    private LiveData<AuthUserResult> resultLiveData;

    public EditPasswordViewModel(AnalyticsTracker analytics, AccountManager repository, AuthManager authService) {
        this.analytics = analytics;
        this.repository = repository;
        this.authService = authService;
        this.editRequest = new MutableLiveData<>();
        this.resultLiveData = Transformations.switchMap(editRequest, request -> onEditRequest(request));
    }

    private LiveData onEditRequest(EditRequest request) {
        // The inner switchMap waits for the reauthentication outcome before choosing the next
        // LiveData for this same request.
        return Transformations.switchMap(reauthenticate(request.getCurrentPassword()), result -> handleReauth(request, result));
    }

    /**
     * A null error means reauthentication passed, so the repository update's LiveData becomes the
     * result. Its user is read afresh from the auth service when this runs.
     */
    private LiveData handleReauth(EditRequest request, ReauthResult result) {
        if (result.getError() == null) {
            return repository.updatePassword(authService.getUserLiveData().getValue(), request.getNewPassword());
        } else {
            MutableLiveData<AuthUserResult> liveData = new MutableLiveData<>();
            // The fragment tells failure apart by the AuthUserResult exception being non-null.
            liveData.postValue(new AuthUserResult(result.getError()));
            return liveData;
        }

    }

    /**
     * The email comes from the auth service's current user with no null check, so a user must be
     * loaded. postValue lets the completion listener deliver from any thread.
     */
    private LiveData<ReauthResult> reauthenticate(String password) {
        MutableLiveData<ReauthResult> result = new MutableLiveData<>();
        authService.reauthenticate(authService.getUserLiveData().getValue().getEmail(), password).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    result.postValue(new ReauthResult(null));
                } else {
                    Exception exception = task.getException();
                    result.postValue(new ReauthResult(exception));
                }
            }
        });
        return result;
    }

    public LiveData<AuthUserResult> getResult() {
        return resultLiveData;
    }

    /**
     * postValue is asynchronous, so requests posted before the main thread runs collapse into the
     * last one.
     */
    public void edit(String currentPassword, String newPassword) {
        editRequest.postValue(new EditRequest(currentPassword, newPassword));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    /**
     * Immutable pair carried from edit through both steps of the chain.
     */
    private class EditRequest {
        private String currentPassword;
        private String newPassword;

        public EditRequest(String currentPassword, String newPassword) {
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;
        }

        public String getCurrentPassword() {
            return currentPassword;
        }

        public String getNewPassword() {
            return newPassword;
        }
    }

    /**
     * Outcome of reauthentication; a null error stands for success.
     */
    private class ReauthResult {
        private Exception error;

        public ReauthResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }
}
